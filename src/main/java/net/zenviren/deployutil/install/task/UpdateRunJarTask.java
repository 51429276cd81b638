/*
 * Copies tmpRunjarPath over run.jar in each direct subdirectory of installDir that already has
 * one, logging the new and old sizes. It does nothing when installDir does not exist.
 * Subdirectories without a run.jar are skipped rather than given one.
 */
package net.zenviren.deployutil.install.task;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.zenviren.deployutil.log.Logger;
import net.zenviren.deployutil.log.LoggerFactory;

public class UpdateRunJarTask extends AbstractTask {

    private final static Logger log = LoggerFactory.getLogger(UpdateRunJarTask.class);

    @Override
    public void execute() throws Exception {
        if(!Files.exists(installDir)) {
            return;
        }
        for (File dir : installDir.toFile().listFiles()) {
            Path runpath = dir.toPath().resolve("run.jar");
            if(Files.exists(runpath)) {
                // The size is read before the copy so the log can show both sizes.
                long oldSize = Files.size(runpath);
                Files.copy(tmpRunjarPath, runpath, StandardCopyOption.REPLACE_EXISTING);
                log.info("更新run.jar! path="+runpath.toString()+"; newSize="+Files.size(runpath)+"; oldSize="+oldSize);
            }
        }
    }
}
