/*
 * Holds one section of the upgrade properties file: the target project, the properties file name,
 * an ordered key-to-value map with remarks, raw "--" parameter lines and an optional IP predicate.
 * Each PropertiesValue later carries a comparison result set through setCompareResult.
 */
package net.zenviren.deployutil.install.task.vo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.zenviren.deployutil.install.task.predicate.IpPredicate;

/**
 * 升级包中配置文件的配置     
 */

public class UpdatePropertiesItem {
	private String projectName;// application
	private String fileName; // 属性文件名，默认为application.properties
	/**
	 * Keeps file order. A repeated key replaces the value and remark but keeps its first position.
	 */
	private Map<String,PropertiesValue> valueMap = new LinkedHashMap<>();
	private List<String> paramList = new ArrayList<>();
	/**
	 * The parser never sets this, so it stays null unless setIpPredicate is called.
	 */
	private IpPredicate ipPredicate;//基于服务Ip的断言式

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void addParam(String line){
		// Lines are stored as given, with their leading "--".
		paramList.add(line);
	}
	
	public List<String> getParamList(){
		return paramList;
	}
	
	public void addValue(String key,String value,String remark){
		PropertiesValue pv = new PropertiesValue();
		pv.value = value;
		pv.remark = remark;
		valueMap.put(key, pv);
	}
	
	public Map<String, PropertiesValue> getValueMap(){
		return valueMap;
	}
	
	public IpPredicate getIpPredicate() {
		return ipPredicate;
	}

	public void setIpPredicate(IpPredicate ipPredicate) {
		this.ipPredicate = ipPredicate;
	}

	
	public static class PropertiesValue implements Cloneable{
		
		private String value;
		private String remark;//该值上方的注释
		
		/**
		 * Boxed, so null means no comparison has been recorded yet.
		 */
		private Boolean needModify;          //是否需要修改该值
		private String compareRemark;//比较值时的备注 
		private String oldValue;//需要修改时，参考的旧值 
		
		/**
		 * All three result fields are replaced together.
		 */
		public void setCompareResult(boolean needModify,String compareRemark,String oldValue){
			this.needModify = needModify;
			this.compareRemark = compareRemark;
			this.oldValue = oldValue;
		}

		public String getValue() {
			return value;
		}

		public String getRemark() {
			return remark;
		}

		public Boolean getNeedModify() {
			return needModify;
		}

		public String getCompareRemark() {
			return compareRemark;
		}
		
		public String getOldValue() {
			return oldValue;
		}

		@Override
		public PropertiesValue clone() {
			try {
				// A shallow copy, but every field is an immutable String or Boolean, so changing
				// the copy's fields does not affect the original.
				return (PropertiesValue) super.clone();
			} catch (CloneNotSupportedException e) {
				// Cannot happen while the class implements Cloneable; it is rethrown unchecked so
				// clone needs no throws clause.
				throw new RuntimeException(e);
			}
		}

		
	}
	
}
