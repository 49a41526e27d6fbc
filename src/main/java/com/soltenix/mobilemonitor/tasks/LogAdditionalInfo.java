/*
 * Builds two comment lines from the display and the screen lock properties that CommonUtils
 * formats, each begun with '#' and ended with CRLF.
 */
package com.soltenix.mobilemonitor.tasks;

import com.soltenix.mobilemonitor.common.CommonUtils;

/**
 * The lines written after a logfile's header: display and screen lock properties.
 */
public final class LogAdditionalInfo {

	public StringBuilder getInfo() {
		StringBuilder info = new StringBuilder();
		info.append("#").append(CommonUtils.getDisplayPropertiesAsString()).append("\r\n");
		info.append("#").append(CommonUtils.getScreenLockPropertiesAsString()).append("\r\n");
		return info;
	}
}
