/*
 * Converts a saved set of process settings into an ordered audit map. The process definition id is
 * resolved through ProcessDef to a process name, and each of nine on/off flags becomes a localized
 * message. translateBooleanValue normalizes every flag with getBooleanValue before building the
 * message key, so missing flags read as false. Any exception during lookup is logged and an empty
 * map is returned.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.object.ProcessDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class SaveProcessSettingsFormatter extends Formatter {

	public static Logger	log									= Logger.getLogger(SaveProcessSettingsFormatter.class);
	
	private final String processDefIdKey 					= "procTypeId";
	private final String acceptTaskWithPasswordKey			= "acceptTaskWithPassword";
	private final String showDocumentsPanelKey				= "showDocumentsPanel";
	private final String showInfoPanelKey					= "showInfoPanel";
	private final String showDescriptionPanelKey			= "showDescriptionPanel";
	private final String showHistoryPanelKey				= "showHistoryPanel";
	private final String showMapPanelKey					= "showMapPanel";
	private final String futureTasksKey						= "futureTasks";
	private final String notifsKey							= "notifs";
	private final String allowMobileKey						= "allowMobile";
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> parameters) {
		
		try {
			// Each get may return null; that case is handled later by getBooleanValue rather than
			// here.
			String processDefId = parameters.get(processDefIdKey);
			String acceptTaskWithPassword = parameters.get(acceptTaskWithPasswordKey);
			String showDocumentsPanel = parameters.get(showDocumentsPanelKey);
			String showInfoPanel = parameters.get(showInfoPanelKey);
			String showDescriptionPanel = parameters.get(showDescriptionPanelKey);
			String showHistoryPanel = parameters.get(showHistoryPanelKey);
			String showMapPanel = parameters.get(showMapPanelKey);
			String futureTasks = parameters.get(futureTasksKey);
			String notifs = parameters.get(notifsKey);
			String allowMobile = parameters.get(allowMobileKey);
			
			// Only the process name is taken from ProcessDef; if building it throws, the catch
			// below yields an empty map.
			ProcessDef processDef = new ProcessDef(processDefId);
			
			Locale locale = LocaleContextHolder.getLocale();
			
			// Entries follow insertion order, so the output lists the process name first, then the
			// flags in this sequence.
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), processDef.getProcessName());
			formattedMap.put(AuditParamsNames.ACCEPT_TASK_WITH_PASSWORD.toString(), translateBooleanValue(acceptTaskWithPassword, locale));
			formattedMap.put(AuditParamsNames.SHOW_DOCUMENTS_PANEL.toString(), translateBooleanValue(showDocumentsPanel, locale));
			formattedMap.put(AuditParamsNames.SHOW_INFO_PANEL.toString(), translateBooleanValue(showInfoPanel, locale));
			formattedMap.put(AuditParamsNames.SHOW_DESCRIPTION_PANEL.toString(), translateBooleanValue(showDescriptionPanel, locale));
			formattedMap.put(AuditParamsNames.SHOW_HISTORY_PANEL.toString(), translateBooleanValue(showHistoryPanel, locale));
			formattedMap.put(AuditParamsNames.SHOW_MAP_PANEL.toString(), translateBooleanValue(showMapPanel, locale));
			formattedMap.put(AuditParamsNames.FUTURE_TASKS.toString(), translateBooleanValue(futureTasks, locale));
			formattedMap.put(AuditParamsNames.NOTIFS.toString(), translateBooleanValue(notifs, locale));
			formattedMap.put(AuditParamsNames.ALLOW_MOBILE.toString(), translateBooleanValue(allowMobile, locale));
			
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		// Reached only after an exception, so callers get an empty map rather than null.
		return new LinkedHashMap<String, String>();
	}
	
	/**
	 * For example, "true" gives the key AUDIT_PARAM_VALUE_TRUE and null gives
	 * AUDIT_PARAM_VALUE_FALSE; both are resolved in the given locale.
	 */
	private String translateBooleanValue(String value, Locale locale) {
		value = getBooleanValue(value);
		return MessageHelper.getMessage("AUDIT_PARAM_VALUE_".concat(value.toUpperCase()), locale);
	}
	
	/**
	 * Null, empty and whitespace-only values all count as blank. Other values, even "no", pass
	 * through unchanged and form their own message key, here AUDIT_PARAM_VALUE_NO.
	 */
	private String getBooleanValue(String param) {
		if (StringUtils.isBlank(param)) {
			return "FALSE";
		} else {
			return param;
		}
	}
}
