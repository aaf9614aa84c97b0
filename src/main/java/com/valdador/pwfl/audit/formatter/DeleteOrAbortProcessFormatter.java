/*
 * Rewrites selected audit parameters in place into readable text and returns the same map. A
 * group-operation flag becomes a message, and the operation source becomes a message or a view
 * label. A process name is translated only when its definition id is also present. Keys not
 * handled here are left as they are.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.i18n.I18NCustom;
import com.talrarex.i18n.I18Nxpdl;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.language.LanguageUtils;
import com.valdador.pwfl.web.util.SessionUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;

public class DeleteOrAbortProcessFormatter extends Formatter {

	private static String IS_GROUP_OPERATION;
	private static String OPERATION_SOURCE;
	private static String PROCESS_NAME;
	private static String PROCESS_DEF_ID;
	
	static {
		IS_GROUP_OPERATION 				= "is_group_operation";
		OPERATION_SOURCE 				= "operation_source";
		PROCESS_NAME 					= "process_name";
		PROCESS_DEF_ID					= "processDefId";
	}
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> parameters) {
		
		String isGroupOperation = parameters.get(IS_GROUP_OPERATION);
		// Null or blank keeps the original value.
		if (StringUtils.isNotBlank(isGroupOperation)) {
			String isGroupOperationValue = MessageHelper.getMessage(isGroupOperation); 
			parameters.put(IS_GROUP_OPERATION, isGroupOperationValue);
		}
		
		String operationSource = parameters.get(OPERATION_SOURCE);
		if (operationSource != null) {
			// An empty source gets a fixed message, and the single known key
			// "administracja_pakiety" is looked up directly. Any other value is resolved through
			// I18NCustom for the current locale and prefixed with the "Widok" message.
			if (operationSource.isEmpty()) {
				parameters.put(OPERATION_SOURCE, MessageHelper.getMessage("Wyszukiwanie"));
			} else if (operationSource.equals("administracja_pakiety")) {
				parameters.put(OPERATION_SOURCE, MessageHelper.getMessage(operationSource));
			}	else {
				I18NCustom i18nCustom = new I18NCustom(LocaleContextHolder.getLocale());
				String viewName = i18nCustom.getString(operationSource);
				parameters.put(OPERATION_SOURCE, MessageHelper.getMessage("Widok") + " " + viewName);
			}
		}
		
		String processDefId = parameters.get(PROCESS_DEF_ID);
		String processName = parameters.get(PROCESS_NAME);
		// Both values are needed for the translation; afterwards the id is removed so it does not
		// appear among the audit entries.
		if (StringUtils.isNotBlank(processDefId) && StringUtils.isNotBlank(processName)) {
			I18Nxpdl xpdl = new I18Nxpdl(SessionUtils.getCurrentRequest());
			String translatedName = LanguageUtils.getProcessName(xpdl, processName, processDefId);
			parameters.put(PROCESS_NAME, translatedName);
			parameters.remove(PROCESS_DEF_ID);
		}
				
		// The cast requires the caller to pass a LinkedHashMap; any other HashMap makes it throw
		// ClassCastException, which nothing here catches.
		return (LinkedHashMap<String, String>) parameters;
	}

}
