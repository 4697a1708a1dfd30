/*
 * Base for helper classes, giving subclasses a null-or-empty string check.
 */
package com.baidu.shoubaiplugin.utility;

/**
 * 基础工具类
 **/
 public class BaseCommonHelper {
	
	protected BaseCommonHelper() { }

	protected boolean CheckStringIsNULL(String string) {

		return  (string == null || string.length() == 0);
	}
}
