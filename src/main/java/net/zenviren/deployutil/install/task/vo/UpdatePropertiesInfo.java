/*
 * Parses an upgrade package's properties-change file into items, one for each [section] header, in
 * file order. Lines before the first header are ignored. Inside a section, lines starting with
 * "--" are kept as raw parameters. key=value lines become values, each remarked with the block of
 * # comments directly above it.
 */
package net.zenviren.deployutil.install.task.vo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.zenviren.deployutil.log.Logger;

/**
 * 升级包中配置文件的配置
 */
public class UpdatePropertiesInfo {

	private List<UpdatePropertiesItem> itemList = new ArrayList<>();

	public static UpdatePropertiesInfo parseFile(Path path) throws Exception {
		// A missing file is an error rather than an empty result.
		if (!Files.exists(path)) {
			throw new Exception("文件不存在！path=" + path.toAbsolutePath().toString());
		}
		List<String> lineList = Files.readAllLines(path, StandardCharsets.UTF_8);
		return parseLineList(lineList);
	}

	public static UpdatePropertiesInfo parseLineList(List<String> lineList) throws Exception {
		UpdatePropertiesInfo upinfo = new UpdatePropertiesInfo();

		UpdatePropertiesItem item = null;
		for (int m = 0; m < lineList.size(); m++) {
			// Lines are trimmed first, so an indented '#' is still skipped as a comment.
			String line = lineList.get(m).trim();
			if (line.startsWith("#")) {
				continue;
			}

			// A header closes the previous item. A repeated project name starts a second item
			// instead of merging into the first.
			if (line.startsWith("[") && line.endsWith("]")){
				//兼容[project]   和 [appliationName : filename]两种情况
				if(item != null) {
					upinfo.itemList.add(item);
				}
				item = new UpdatePropertiesItem();
				String str = line.substring(1, line.length() - 1);
				
				// Splits at the first colon: "[app : custom.properties]" gives project "app" and
				// file "custom.properties", while "[app]" gets the default file.
				int i = str.indexOf(":");
				if(i==-1) {
					item.setProjectName(str);
					item.setFileName("application.properties");//默认属性文件名
				}else {
					item.setProjectName(str.substring(0, i).trim());
					item.setFileName(str.substring(i+1).trim());
				}
			} else if (item != null) {
				if (line.startsWith("--")) {
					item.addParam(line);
				} else {
					// Splits at the first '=', so "url=a=b" gives key "url" and value "a=b". Lines
					// without '=' that do not start with "--" are dropped.
					int n = line.indexOf("=");
					if (n != -1) {
						String key = line.substring(0, n).trim(); // 去掉key首尾空格
						String value = line.substring(n + 1).trim(); // 去掉value首尾空格
						StringBuilder remark = new StringBuilder();
						// Walks upward from the line above, skipping blanks, gathering consecutive
						// '#' lines and stopping at anything else. The nearest comment therefore
						// comes first: "# a", "# b", "k=v" gives "# b", a separator, then "# a".
						for (int i = m -1 ; i > 0; i--) {
							String r = lineList.get(i).trim();
							if (r.isEmpty()) {
								continue;
							}
							if (r.startsWith("#")) {
								if (remark.length() > 0) {
									remark.append(Logger.LineSeparator);
								}
								remark.append(r); // 只要开头是#，则全部作为备注信息
								continue;
							}
							break;
						}

						item.addValue(key, value, remark.toString());
					}
				}

			}

		}
		// The last section has no following header, so it is flushed here.
		if (item != null) {
			upinfo.itemList.add(item);
		}
		return upinfo;
	}

	public List<UpdatePropertiesItem> getItemList() {
		return itemList;
	}
	

}
