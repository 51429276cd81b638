/*
 * Fetches one file from the deploy server over HTTP into a temporary folder. The query is built
 * from two optional parts: a flag asking for non-encrypted jars and, when httpDeployConfig holds a
 * login, a timestamped MD5 signature from Md5Util. Any status other than 200 becomes an exception,
 * and the connection is disconnected either way.
 */
package net.zenviren.deployutil.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.zenviren.deployutil.install.InstallConfig;
import net.zenviren.deployutil.log.Logger;
import net.zenviren.deployutil.log.LoggerFactory;

public class DownloadUtil {

	private static final Logger log = LoggerFactory.getLogger(DownloadUtil.class);

	/**
	 * 下载 deployUrl/dirName/fileName 到 tmpDir/fileName；installConfig中有登录配置时带上签名
	 */
	public static Path downloadFile(String fileName, String dirName, Boolean reqNoEncJar, String deployUrl, Path tmpDir, InstallConfig installConfig) throws Exception {
		// Each part starts with '&'. The first '&' is cut off below when the '?' is added.
		StringBuilder query = new StringBuilder();
		if (Boolean.TRUE.equals(reqNoEncJar)) {
			query.append("&reqNonEncJar=true");
		}
		if (installConfig != null) {
			String loginName = installConfig.getConfigValue(InstallConfig.HttpDeployConfigSection, "loginName");
			String loginPwd = installConfig.getConfigValue(InstallConfig.HttpDeployConfigSection, "loginPwd");
			if (loginName != null && !loginName.isEmpty() && loginPwd != null && !loginPwd.isEmpty()) {
				// Only the login name and the time go into the URL. The password enters only the
				// hash of loginName + time + loginPwd, and the time changes on every call.
				String time = String.valueOf(System.currentTimeMillis());
				query.append("&loginName=").append(URLEncoder.encode(loginName, "UTF-8"));
				query.append("&time=").append(time);
				query.append("&sign=").append(Md5Util.md5(loginName + time + loginPwd));
			}
		}
		String url = deployUrl + "/" + dirName + "/" + fileName;
		if (query.length() > 0) {
			// Example: with both parts, the query begins '&reqNonEncJar=true&loginName=', and
			// substring(1) drops the leading '&'.
			url = url + "?" + query.substring(1);
		}
		log.info("开始下载：" + url);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			int code = conn.getResponseCode();
			if (code != 200) {
				throw new Exception("下载文件失败！url=" + url + "; code=" + code);
			}
			// The file keeps its remote name and replaces any earlier copy in tmpDir.
			Path path = tmpDir.resolve(fileName);
			try (InputStream is = conn.getInputStream()) {
				Files.copy(is, path, StandardCopyOption.REPLACE_EXISTING);
			}
			log.info("下载完成：" + path.toAbsolutePath());
			return path;
		} finally {
			conn.disconnect();
		}
	}

}
