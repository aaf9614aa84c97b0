/*
 * Turns the raw parameters of a bulk accept action into an ordered, display-ready audit map. A
 * ";"-separated process/activity pair is resolved through ActivityDef, and the
 * accept-from-all-pages flag becomes a localized message. The button name and task count are
 * copied unchanged. Any exception is logged and an empty map is returned instead.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.object.ActivityDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class AcceptManyActivitiesFormatter extends Formatter {

	public static Logger	log										= Logger.getLogger(AcceptManyActivitiesFormatter.class);
	
	private final String processActivityPairKey 				= "processActivityIds";
	private final String buttonNameKey							= "acceptButtonActionName";
	private final String isAcceptFromAllPagesKey				= "acceptFromAllPages";
	private final String numberOfAcceptedTasksKey				= "numberOfAcceptedTasks";
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> parameters) {
		
		try {
			String processActivityPair = parameters.get(processActivityPairKey);
			// Only the first two parts are used; for "p1;a1" they are "p1" and "a1". A missing
			// key, or a value without ";", throws here and ends in the empty map.
			String processActivityPairTable[] = processActivityPair.split(";");
			ActivityDef activityDef = new ActivityDef(processActivityPairTable[0], processActivityPairTable[1]);
	
			String isAcceptFromAllPages = validateBooleanParam(parameters.get(isAcceptFromAllPagesKey));
			
			Locale locale = LocaleContextHolder.getLocale();
			
			// Entries keep this insertion order in the result.
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), activityDef.getProcessName());
			formattedMap.put(AuditParamsNames.ACTIVITY_NAME.toString(), activityDef.getActivityName());
			formattedMap.put(AuditParamsNames.BUTTON_NAME.toString(), parameters.get(buttonNameKey));
			formattedMap.put(AuditParamsNames.NUMBER_OF_ACCEPTED_TASKS.toString(), parameters.get(numberOfAcceptedTasksKey));
			// A value of "true" builds the key AUDIT_PARAM_VALUE_TRUE, and a blank value builds
			// AUDIT_PARAM_VALUE_FALSE; both are looked up in the request locale.
			formattedMap.put(AuditParamsNames.ACCEPT_FROM_ALL_PAGES.toString(), MessageHelper.getMessage("AUDIT_PARAM_VALUE_".concat(isAcceptFromAllPages.toUpperCase()), locale));
			
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
	
	/**
	 * Null or blank input counts as "FALSE". Any other text passes through unchanged, so the
	 * message key depends on its exact spelling apart from case.
	 */
	private String validateBooleanParam(String param) {
		if (StringUtils.isBlank(param)) {
			return "FALSE";
		} else {
			return param;
		}
	}
}
