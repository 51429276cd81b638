/*
 * Stores and reads login settings for each deploy server in one properties file under the user's
 * home folder. Every key is prefixed with the deploy URL, so several servers can share the file.
 * writeConfigValues merges new values into whatever the file already holds. getNameAndPassword
 * reads the loginName and loginPwd entries back and throws when either one is absent or empty.
 */
package net.zenviren.deployutil.install;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import net.zenviren.deployutil.log.Logger;
import net.zenviren.deployutil.log.LoggerFactory;
import net.zenviren.deployutil.util.FileUtil;
import net.zenviren.deployutil.util.OrderedProperties;

/**
 * 按deployServerURL保存的登录配置：~/.deployutil/httpDeployConfig.properties，key为 deployServerURL.key
 */
public class HttpDeployConfig {

	private static final Logger log = LoggerFactory.getLogger(HttpDeployConfig.class);

	/**
	 * The path is resolved on each call, so a change to the user.home system property takes effect
	 * at once, as the tests rely on.
	 */
	private static Path getConfigPath() {
		return Paths.get(System.getProperty("user.home"), ".deployutil", "httpDeployConfig.properties");
	}

	public static void writeConfigValues(String deployUrl, String profiles, List<String> keys, List<String> values) throws Exception {
		Path path = getConfigPath();
		OrderedProperties prep = FileUtil.readProperties(path, "UTF-8");
		// A null result is handled as an absent file: a fresh property set is used, and the
		// .deployutil folder is created so the write below can open the path.
		if (prep == null) {
			prep = new OrderedProperties();
			Files.createDirectories(path.getParent());
		}
		// keys and values are paired by index, so values needs at least keys.size() entries.
		// Entries for this URL are overwritten, and entries for other URLs are kept.
		for (int i = 0; i < keys.size(); i++) {
			prep.put(deployUrl + "." + keys.get(i), values.get(i));
		}
		prep.put(deployUrl + ".profiles", profiles);
		try (OutputStream out = Files.newOutputStream(path)) {
			prep.store(out, "httpDeployConfig");
		}
		log.info("写入httpDeployConfig成功！path=" + path);
	}

	public static String[] getNameAndPassword(String deployUrl) throws Exception {
		Path path = getConfigPath();
		OrderedProperties prep = FileUtil.readProperties(path, "UTF-8");
		String loginName = prep == null ? null : prep.getProperty(deployUrl + ".loginName");
		String loginPwd = prep == null ? null : prep.getProperty(deployUrl + ".loginPwd");
		// An empty value counts as missing, so a half-filled entry fails with the file path and
		// URL in the message.
		if (loginName == null || loginName.isEmpty() || loginPwd == null || loginPwd.isEmpty()) {
			throw new Exception("没有找到loginName或loginPwd配置！file=" + path + "; deployUrl=" + deployUrl);
		}
		return new String[] { loginName, loginPwd };
	}

}
