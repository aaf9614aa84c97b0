/*
 * Aborts the single process named by the "ProcessId" request parameter, provided the logged-in
 * user holds the delete right for that process's definition, then renders the advanced search
 * results through AdvanceProcessSearchAction. The outcome goes into the session attributes
 * "processaction" and "message". An audit built by buildAudit is stored as the request attribute
 * "audit" on the success path, the not-open path, the missing-right path and the exception path,
 * so handling further down the request can record it.
 */
package com.talrarex.struts.action;

import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.util.Authorization;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.audit.AuditWrapper;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.language.LanguageUtils;
import com.valdador.pwfl.util.SharkUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.api.client.wfmodel.WfProcess;

/**
 * Akcja wykonywana, po zaakceptowaniu przez użytkownika przycisku anuluj proces
 */
public class AbortProcessAction extends Action {

    public static Logger log = Logger.getLogger(AbortProcessAction.class);

    public ActionForward execute(ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response) {

        log.debug("******************************AbortProcessAction********************");
        HttpSession session = request.getSession(false);
        I18N oMessage = new I18N(request);

        // These start empty so the catch block can still build its message and audit when a
        // failure happens before they are filled in.
        String sProcessName = "";
        String sRealProcessName = "";
        String processId = "";
        String procDefId = "";
        try {

            if (session == null || session.getAttribute("username") == null)
                return mapping.findForward("welcome");
            String sUserName = (String) session.getAttribute("username");

            processId = request.getParameter("ProcessId");
            procDefId = SharkFunctions.getProcessDefId(processId);

            // The right is checked under "System.Workflow.Processes.delete." followed by the
            // definition id; only a result of 0 lets the abort go ahead.
            int rights = Authorization.checkRight("System.Workflow.Processes.delete."+procDefId,
                                              sUserName,
                                              false,
                                              false);

            if (rights == 0) {
                WfProcess wfProcess = SharkUtils.getExecutionAdministration().getProcess(processId);
                sProcessName = wfProcess.name();
                
                I18Nxpdl xpdl = new I18Nxpdl(request);
                // The translated name is shown to the user, while the raw wfProcess name is what
                // goes into the audit.
                sRealProcessName = LanguageUtils.getProcessName(xpdl, sProcessName, procDefId);
                
                log.debug("Aborting process:" + processId);
                // Only a process in an "open" state is aborted. In the other branch a failed audit
                // is recorded but no session message is set, so the page shows no result text for
                // that case.
                if (wfProcess.state().startsWith("open")) {
                    log.debug("Aborting process.");
                    wfProcess.abort();
                    session.setAttribute("processaction", "success");
                    session.setAttribute("message", oMessage.getString("Proces") + " " + 
                                                    sRealProcessName + " " + 
                                                    oMessage.getString("zostal_anulowany"));
                    // The success audit starts from an empty map, and buildAudit adds the process
                    // identifiers to it.
                    request.setAttribute("audit", buildAudit(true, processId, procDefId, sProcessName, new HashMap<>()));
                }else {
                    Map<String, Object> params = new HashMap<>();
                    params.put("ERROR_MESSAGE", MessageHelper.getMessage("Nie_mozna_anulowac_procesu_ktory_nie_zostal_uruchomiony"));
                    request.setAttribute("audit", buildAudit(false, processId, procDefId, sProcessName, params));
                    log.debug("Nie można anulować procesu który nie został uruchommiony.");
                    
                }
            } else {
                session.setAttribute("processaction", "error");
                session.setAttribute("message", MessageHelper.getMessage("Brak_uprawnien_aby_anulowac_proces"));
                
                Map<String, Object> params = new HashMap<>();
                params.put("ERROR_MESSAGE", MessageHelper.getMessage("Brak_uprawnien_aby_anulowac_proces"));
                request.setAttribute("audit", buildAudit(false, processId, procDefId, sProcessName, params));
                log.debug("Nie można anulować procesu z powodu braku uprawnień użytkownika");
            }

        } catch (Exception e) {
            log.warn("Exception:" + e.getLocalizedMessage());
            session.setAttribute("processaction", "error");
            // The message includes the exception text as the reason; sRealProcessName is still
            // empty if the failure happened before the name was resolved.
            session.setAttribute("message", "" + oMessage.getString("Blad_anulowania_procesu") + " " + sRealProcessName + ". " + oMessage.getString("Przyczyna") + ":" + e.getLocalizedMessage());
            
            Map<String, Object> params = new HashMap<>();
            params.put("ERROR_MESSAGE", e.getLocalizedMessage());
            request.setAttribute("audit", buildAudit(false, processId, procDefId, sProcessName, params));
        }
        // The search results are rendered on every path except the missing-session redirect above.
        AdvanceProcessSearchAction advanceProcessSearchAction = new AdvanceProcessSearchAction();
        return advanceProcessSearchAction.execute(mapping, form, request, response);

    }

    /**
     * Writes the process id, package id, definition id and process name into the map passed in, so
     * the caller's map is changed in place. It then builds an AUDIT_ABORT_PROCESS audit with the
     * given success flag, leaving logging to whoever reads the "audit" attribute.
     */
    private AuditWrapper buildAudit(boolean success, String processId, String processDefId, String processName, Map<String, Object> params) {
        
        String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId);
        
        params.put("processId", processId);
        params.put("package_name", packageId);
        params.put("processDefId", processDefId);
        params.put("process_name", processName);

        return AuditBuilder.getInstance().type(AuditTypes.AUDIT_ABORT_PROCESS)
                        .success(success)
                        .params(params)
                        .build();
    }

}
