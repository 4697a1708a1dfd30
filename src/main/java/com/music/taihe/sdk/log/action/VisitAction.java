/*
 * Visit event: after BaseAction's common device and app parameters, the action block holds only
 * the action pair with the code "visit".
 */
package com.music.taihe.sdk.log.action;

import com.music.taihe.sdk.utils.log.LogUtil;

public class VisitAction extends BaseAction {
	
	private static final long serialVersionUID = 4L;
	
	private final String VISIT_ACTION = "visit";
	
	@Override
	public String getActionCode() {
		return VISIT_ACTION;
	}

	@Override
	protected String getActionParams() {
		StringBuilder params = new StringBuilder();
		params.append(getAction());
		LogUtil.d(VISIT_ACTION, params.toString());
		return params.toString();
	}
	
}
