/*
 * Deletes a file or directory tree, and loads a properties file into an OrderedProperties.
 */
package net.zenviren.deployutil.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

import net.zenviren.deployutil.log.Logger;
import net.zenviren.deployutil.log.LoggerFactory;

public class FileUtil {

	private static final Logger log = LoggerFactory.getLogger(FileUtil.class);


	/**
	 * Contents go depth-first before their directory, since Files.delete refuses a non-empty one;
	 * a missing path does nothing, and a failure throws with part of the tree gone.
	 */
	public static void deleteFile(Path file) throws Exception {
		if (Files.exists(file)){
			if (Files.isDirectory(file)){
				for (File f: file.toFile().listFiles()){
					if (f.isDirectory()){
						deleteFile(f.toPath());
					}else{
						Files.delete(f.toPath());
					}
				}
				Files.delete(file);
			}else{
				Files.delete(file);
			}
		}
	}

	/**
	 * Returns null when the file is missing or cannot be read or decoded, for example with an
	 * unknown encoding name; failures are logged, and finally closes the stream.
	 */
	public static OrderedProperties readProperties(Path prepPath, String encoding){
		if (!Files.exists(prepPath))
			return null;
		OrderedProperties prep = new OrderedProperties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(prepPath.toFile());
			prep.load(new InputStreamReader(fis, encoding));
			return prep;
		} catch (Exception e) {
			log.error("readProperties出错！prepPath="+prepPath, e);
			return null;
		}finally{
			if (fis != null){
				try {
					fis.close();
				} catch (IOException e) {
					log.error("readProperties出错！prepPath="+prepPath, e);
				}
			}
		}
	}
	
}
