/*
 * Exposes process endpoints for reading a process's history and context after an access check,
 * creating a process on behalf of the logged-in user, and listing the process types that user may
 * start, optionally narrowed to those allowed on mobile. Each access check goes through
 * AuthorizationHelper.ensureProcessAccess, which receives the supplier that produces the response
 * body.
 */
package com.valdador.pwfl.web.controller.api.workflow.process;

import com.valdador.pwfl.form.dto.history.HistoryDto;
import com.valdador.pwfl.form.service.HistoryService;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.process.ProcessDataService;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessType;
import com.valdador.pwfl.workflow.process.util.CreateProcessResult;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/processes")
public class ProcessController {

    @Autowired
    private AuthorizationHelper authorizationHelper;

    @Autowired
    private HistoryService historyService;

    @Autowired
    private ProcessService processService;

    @Autowired
    private ProcessDataService processDataService;

    /**
     * Get history for process with id = processId
     *
     * @param processId ID of process
     * @param rightKey  Right key
     * @return history list
     */
    @RequestMapping(value = "{processId}/history", method = RequestMethod.GET)
    public @ResponseBody
    ResponseEntity<List<HistoryDto>> get(@PathVariable String processId,
                                         @RequestParam(required = false) String rightKey) {
        // The history lookup is passed as a supplier, so AuthorizationHelper decides whether it
        // runs and how the response entity is built.
        return authorizationHelper.ensureProcessAccess(processId, rightKey,
                () -> historyService.getForProcess(processId));
    }

    @RequestMapping(value = "/create", method = RequestMethod.POST)
    public @ResponseBody
    CreateProcessResult create(@RequestBody ProcessBuilderDefinition definition) {
        // The creator is always overwritten with the session user, so any creator sent in the
        // request body is ignored.
        definition.setCreator(SessionUtils.getLoggedUserName());
        return processService.createProcessWithResult(definition);
    }

    @RequestMapping(value = "/types", method = RequestMethod.GET)
    public @ResponseBody
    List<ProcessType> getTypes(@RequestParam(required = false, defaultValue = "false") boolean isMobile) {
        List<ProcessType> list = processService.getProcessTypesForUser(SessionUtils.getLoggedUserName());

        if (isMobile) {
            // removeIf changes the list returned by the service in place, so that list must
            // support removal.
            list.removeIf(pt -> {
                // Reads the process definition's allowMobile setting, passing an empty string as
                // the second argument.
                String allowMobileTextValue = processDataService.getProcessData(pt.getProcessDefId(), "", "allowMobile");
                boolean allowMobile = true;
                // A blank or missing setting leaves the type allowed; otherwise the type is kept
                // only if parseBoolean reads the text as true, ignoring case, so "TRUE" keeps it
                // and "yes" removes it.
                if (StringUtils.isNotBlank(allowMobileTextValue)) {
                    allowMobile = Boolean.parseBoolean(allowMobileTextValue);
                }
                return !allowMobile;
            });
        }

        return list;
    }

    @RequestMapping("/context")
    public @ResponseBody
    ResponseEntity<Map<String, Object>> getContext(@RequestParam String processId) {
        // Unlike the history endpoint, this one accepts no right key, so the access check receives
        // null for it.
        return authorizationHelper.ensureProcessAccess(processId, null, () -> processService.getProcessContext(processId));
    }

}
