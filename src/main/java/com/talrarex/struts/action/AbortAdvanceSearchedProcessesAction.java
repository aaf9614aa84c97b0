/*
 * Aborts every process matched by the user's current advanced process search, then hands the
 * request to AdvanceProcessSearchAction so the result list is shown again. execute merges filter
 * variables posted with the request into the search form kept in the session under
 * "advanceSearchBean". It then reruns the search through DBManagement and compares the fresh match
 * count with the "amount" parameter sent by the page before aborting anything. Each aborted
 * process gets an audit entry built by the two private helpers, and the entries are logged
 * together after the loop. The outcome reaches the page through the session attributes
 * "processaction" and "message".
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.AdvanceVariableListComp;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.audit.AuditWrapper;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SharkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;

/**
 * Akcja wykonywana, po zaakceptowaniu przez użytkownika przycisku anuluj procesy podczas 
 * zaawansowanego wyszukiwania procesów
 */
public class AbortAdvanceSearchedProcessesAction extends Action {
    public static Logger log = Logger.getLogger(AbortAdvanceSearchedProcessesAction.class);

    public ActionForward execute(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request, HttpServletResponse response) {
        log.debug("******************************AbortAdvanceSearchedProcessesAction********************");
        // getSession(false) never creates a session, so a request with no session or no "username"
        // attribute goes to the "welcome" forward and nothing is aborted.
        HttpSession session = request.getSession(false);
        I18N oMessage = new I18N(request);

        try {
            DynaActionForm advanceSearchForm = (DynaActionForm) form;
            if(session==null || session.getAttribute("username")==null)
                return mapping.findForward("welcome");
            String userName = (String)session.getAttribute("username");

            // The number of matches the page showed when the user confirmed; it is checked against
            // the recomputed count further down.
            String amount = request.getParameter("amount");
            DynaActionForm sessionForm = (DynaActionForm) session.getAttribute("advanceSearchBean");
            // Without a search form in the session nothing is aborted and no message is set;
            // control falls through to the search action at the end.
            if(sessionForm!=null)
            {
                String sFilter = request.getParameter("source");
                // Unless "source" equals "filter" (ignoring case), the stored session form is used
                // unchanged and the posted variables are ignored.
                if (sFilter==null || sFilter.compareToIgnoreCase("filter")!=0)
                    advanceSearchForm = sessionForm;
                else
                {
                    AdvanceVariableForm [] searchVariable =
                            (AdvanceVariableForm[])advanceSearchForm.get("variable");
                    AdvanceVariableForm [] sessionVariable =
                            (AdvanceVariableForm[])sessionForm.get("variable");
                    // Each posted variable with a name replaces the session variable of the same
                    // name (compared ignoring case) and is marked active. Posted variables with no
                    // match in the session are not carried over, because the session form is the
                    // one used afterwards.
                    for(int i = 0; i < searchVariable.length; i++) 
                    {
                        if(searchVariable[i]!=null && searchVariable[i].getName()!=null)
                            for(int j = 0; j < sessionVariable.length; j++) 
                            {
                                //assume that every name is unique
                                if(sessionVariable[j]!=null && 
                                   sessionVariable[j].getName()!=null && 
                                   sessionVariable[j].getName().compareToIgnoreCase(searchVariable[i].getName())==0 )
                                {             
                                    sessionVariable[j] = searchVariable[i];
                                    // ustawiamy jako aktywną
                                    searchVariable[i].setActive("on");
                                }
                            }
                    }
                    advanceSearchForm = sessionForm;
                }
                //write variables to separate array
                ArrayList<AdvanceVariableForm> alVariableList = new ArrayList<AdvanceVariableForm>();

                AdvanceVariableForm [] searchVariable =
                        (AdvanceVariableForm[])advanceSearchForm.get("variable");
                // Copying stops at the first null slot, so any variables after a gap in the array
                // are left out of the list.
                for(int i = 0; i < searchVariable.length; i++) {
                    if(searchVariable[i]!=null)
                    {
                        alVariableList.add(searchVariable[i]);
                        log.debug(searchVariable[i].getName() + ", " +
                                  searchVariable[i].getActive() + ", " +
                                  searchVariable[i].getValue() + ", " +
                                  searchVariable[i].getValue2() + ", " +
                                  searchVariable[i].getSortType() + ", " +
                                  searchVariable[i].getPosition());
                    }
                    else
                        break;
                }
                //sort array
                AdvanceVariableListComp avc = new AdvanceVariableListComp();
                Collections.sort(alVariableList,avc);
                //init
                int iMaxPageSize = 0;
                //start search
                DBManagement dbm = new DBManagement();
                Vector vCountQuery = new Vector();
                // The search fills vCountQuery with its count query at index 0, and that query is
                // reused below to get the total number of matches.
                ArrayList<AdvanceSearchResult> alResult = dbm.AdavanceProcessSearch(searchVariable,userName,0,0,0,"",vCountQuery,true,request,null);

                // A null result is treated as zero matches, which leads to the "nothing aborted"
                // message.
                if (alResult != null) {
                    String sCountQuery = (String)vCountQuery.get(0);
                    iMaxPageSize = dbm.getSizeAdavanceProcessSearch(searchVariable,userName,sCountQuery);
                } else {
                    iMaxPageSize = 0;
                }

                // With zero matches nothing is aborted and the page reports that no process was
                // removed.
                if(iMaxPageSize==0) {
                    session.setAttribute("processaction","error");
                    session.setAttribute("message", oMessage.getString("Zaden_proces_nie_zostal_usuniety"));
                } else if(iMaxPageSize!=Integer.parseInt(amount) ) {
                    session.setAttribute("processaction","error");
                    session.setAttribute("message", oMessage.getString("Wykryto_tryb_wielooknowy") + " " + oMessage.getString("Zaden_proces_nie_zostal_usuniety"));
                } else {
                    // abort processes
                    int iCnt = 0;
                    int iCntErr = 0;
                    
                    List<AuditWrapper> audits = new ArrayList<>();
                    // Client address for the audit records, or ManualAuditBuilder.UNKNOWN when the
                    // address is null or empty.
                    String ip = StringUtils.defaultIfEmpty(request.getRemoteAddr(), ManualAuditBuilder.UNKNOWN);
                                        
                    // If viewId names a saved search view, its name is recorded in every audit as
                    // the operation source; otherwise an empty string is recorded.
                    String viewId = request.getParameter("viewId");
                    String operationSource = "";
                    if (StringUtils.isNotBlank(viewId)) {
                        UserSearchViewTable userSearchViewTable = dbm.getUserSearchView(viewId);
                        if (userSearchViewTable != null) {
                            operationSource = userSearchViewTable.getViewName();
                        }
                    }
                    
                    for(int i = 0; i < alResult.size();i++)
                    {
                        AdvanceSearchResult result = alResult.get(i);
                        String sProcessId = result.getProcessId();
                        try {
                            WfProcess wfProcess = SharkUtils.getExecutionAdministration().getProcess(sProcessId);
                            log.debug("Deleting process:" + sProcessId);
                            // Only processes whose state starts with "open" are aborted. Others
                            // are skipped without being counted either as aborted or as failed.
                            if(wfProcess.state().startsWith("open")){
                                log.debug("Aborting process.");
                                wfProcess.abort();
                                iCnt++;
                                    
                                // Audit parameters are gathered right after the abort succeeds, so
                                // a process is audited only once it has actually been aborted.
                                Map<String, Object> params = buildAbortProcessAuditParams(sProcessId, wfProcess, request, operationSource);
                                buildAbortProcessAudit(audits, params, ip, userName);                                                                                            
                            }
                        }
                        catch (Exception e1) {
                            iCntErr++;
                            log.warn("Can't abort processes." + e1.getLocalizedMessage());
                        }
                    }
                                        
                    // All audits are written after the loop, one per aborted process.
                    audits.forEach(audit -> audit.log());
                    
                    // "success" is set even when some aborts failed; in that case the message
                    // carries both counts, for example 3 aborted and 1 that could not be aborted.
                    session.setAttribute("processaction","success");
                    if(iCntErr==0)
                        session.setAttribute("message", "" + MessageHelper.getMessage("Liczba_anulowanych_procesow") + ": " + iCnt);
                    else {
                        String msg = 
                            MessageHelper.getMessage("Liczba_anulowanych_procesow") +
                            ": " + iCnt + " "+
                            MessageHelper.getMessage("Nie_mozna_anulowac") +
                            ": " + iCntErr;
                        session.setAttribute("message", "" + msg);
                    }
                    
                    // Tells later request handling that the audit entries for this operation have
                    // already been logged.
                    request.setAttribute("auditSuccess", true);
                }
            }
        } catch (Exception e) {
            // An exception outside the per-process loop replaces the result with a general error
            // message, including after some processes may already have been aborted.
            log.error("Exception:" + e.getLocalizedMessage());
            session.setAttribute("processaction","error");
            session.setAttribute("message", ""+MessageHelper.getMessage("Wystapil_blad_podczas_anulowania_procesow"));

        }
        // Whatever the outcome, the search action builds the response from the same mapping, form
        // and request.
        AdvanceProcessSearchAction advanceProcessSearchAction= new AdvanceProcessSearchAction();
        return  advanceProcessSearchAction.execute(mapping, form, request, response);
    }
    
    /**
     * All lookups run before any put, so if one of them throws BaseException the error is logged
     * and an empty map is returned. "is_group_operation" is set to the literal "Tak" to mark the
     * abort as part of a bulk operation.
     */
    private Map<String, Object> buildAbortProcessAuditParams(String processId, WfProcess wfProcess, HttpServletRequest request, String operationSource){
        Map<String, Object> params = new HashMap<>();
        
        try {
            String processDefinitionId = SharkFunctions.getProcessDefId(processId);
            String processName = wfProcess.name();
            String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefinitionId);
            params.put("ProcessId", processId);
            params.put("package_name", packageId);
            params.put("process_name", processName);
            params.put("processDefId", processDefinitionId);
            
            params.put("operation_source", operationSource);
            params.put("is_group_operation", "Tak");
            
        }catch (BaseException e) {
            log.error("Błąd podczas pobierania informacji o procesie: " + processId + "  " + e.getLocalizedMessage());
        }
        
        return params;
    }
    
    private void buildAbortProcessAudit(List<AuditWrapper> audits, Map<String, Object> params, String ip, String userName){

        // Each entry is marked successful and stamped with the current time, the user name and the
        // IP. It is only added to the caller's list here, and logging happens later in execute.
        AuditWrapper auditWrapper = ManualAuditBuilder.getInstance().type(AuditTypes.AUDIT_ABORT_PROCESS)
                        .success(true)
                        .started(new Date())
                        .username(userName)
                        .ipAddress(ip)
                        .params(params)
                        .build();
        
        audits.add(auditWrapper);
    }
}
