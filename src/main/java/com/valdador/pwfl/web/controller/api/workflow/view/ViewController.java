/*
 * Serves the "view" URL space: it lists saved user search views as JSON (private, public or all)
 * and streams them as downloadable export files. getViews loads the rows through a DBManagement
 * built from the request and maps each row to a ViewDto with translated name and description. It
 * then sorts the list by translated name. Each export endpoint passes that list to exportViews,
 * which re-sorts it by the requested column and builds a three-column ExportModel for
 * ExportService. Both "all" endpoints call the full-administration check before fetching.
 */
package com.valdador.pwfl.web.controller.api.workflow.view;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.CollatorInstance;
import com.valdador.pwfl.web.dto.view.ViewDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;

import java.io.IOException;
import java.sql.SQLException;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller 
@RequestMapping("view")
public class ViewController {
    private static final Logger log = LoggerFactory.getLogger(ViewController.class);

    @Autowired
    private ExportService exportService;
    @Autowired
    private AuthorizationHelper authorizationHelper;

    @ResponseBody
    @RequestMapping("/shouldseeallviews")
    public Boolean getShouldSeeAllViews() {
        // Starts false and stays false when the rights lookup throws SQLException, so a database
        // error yields false rather than true.
        boolean showAllViews = false;

        try {
            String userName = UserContext.current().getUser().getUserName();
            // Only a result of exactly 0 sets the flag; every other return code leaves false.
            int authResult = Authorization.checkRight("System", userName, false, false);
            if (authResult == 0) {
                showAllViews = true;
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }

        return showAllViews;
    }

    @ResponseBody
    @RequestMapping("/private")
    public List<ViewDto> getPrivateViews(HttpServletRequest request) {
        // The list is already ordered by translated name because getViews sorts it.
        return getViews(request, ViewFetchType.PRIVATE);
    }

    @RequestMapping("/private/export/{extension}")
    public void exportPrivateViews(HttpServletResponse response,
                                   HttpServletRequest request,
                           @RequestParam(required = false, defaultValue = "translatedName") String sortBy,
                           @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection,
                           @PathVariable String extension) throws IOException {
        // Any sortBy other than the three field names accepted by comparatorFor makes the export
        // fail with IllegalArgumentException.
        exportViews(getViews(request, ViewFetchType.PRIVATE), sortBy, sortDirection, response, extension);
    }

    @ResponseBody
    @RequestMapping("/public")
    public List<?> getPublicViews(HttpServletRequest request) {
        return getViews(request, ViewFetchType.PUBLIC);
    }

    @RequestMapping("/public/export/{extension}")
    public void exportPublicViews(HttpServletResponse response,
                                  HttpServletRequest request,
                          @RequestParam(required = false, defaultValue = "translatedName") String sortBy,
                          @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection,
                          @PathVariable String extension) throws IOException {
        exportViews(getViews(request, ViewFetchType.PUBLIC), sortBy, sortDirection, response, extension);
    }

    @ResponseBody
    @RequestMapping("/all")
    public List<?> getAllViews(HttpServletRequest request) {
        // The rights check is called before getViews, so it runs ahead of any database read.
        authorizationHelper.assertFullAdministrationRights(() -> {});
        return getViews(request, ViewFetchType.ALL);
    }

    @RequestMapping("/all/export/{extension}")
    public void exportAllViews(HttpServletResponse response,
                              HttpServletRequest request,
                              @RequestParam String name,
                              @RequestParam String description,
                              @RequestParam String owner,
                              @RequestParam(required = false, defaultValue = "translatedName") String sortBy,
                              @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection,
                              @PathVariable String extension) throws IOException {
        authorizationHelper.assertFullAdministrationRights(() -> {});
        // Each of name, description and owner is lower-cased and trimmed, then matched as a
        // substring of the matching lower-cased field, and a view must match all three. An empty
        // parameter matches every view. For example, name=" Orders " becomes "orders" and matches
        // "Open orders".
        List<ViewDto> views = getViews(request, ViewFetchType.ALL).stream()
            .filter(view -> view.getTranslatedName().toLowerCase().contains(name.toLowerCase().trim()) &&
                view.getTranslatedDescription().toLowerCase().contains(description.toLowerCase().trim()) &&
                view.getOwnerUsername().toLowerCase().contains(owner.toLowerCase().trim()))
            .collect(Collectors.toList());
        exportViews(views, sortBy, sortDirection, response, extension);
    }

    private void exportViews(List<ViewDto> views,
                             String sortBy,
                             SortDirection sortDirection,
                             HttpServletResponse response,
                             String extension) throws IOException {

        // A sorted copy is built once, and all three columns below read from it, so row i of every
        // column describes the same view.
        List<ViewDto> sortedViews = views.stream().sorted(comparatorFor(sortBy, sortDirection)).collect(Collectors.toList());

        List<ExportColumn> columns = Arrays.asList(
                ExportColumnBuilder.create()
                        .name(MessageHelper.getMessage("Nazwa"))
                        .data(sortedViews)
                        .by(ViewDto::getTranslatedName)
                        .build(),
                ExportColumnBuilder.create()
                        .name(MessageHelper.getMessage("Opis"))
                        .data(sortedViews)
                        .by(ViewDto::getTranslatedDescription)
                        .build(),
                ExportColumnBuilder.create()
                        .name(MessageHelper.getMessage("Wlasciciel"))
                        .data(sortedViews)
                        .by(ViewDto::getOwnerUsername)
                        .build()
        );

        ExportModel model = ExportModel.builder()
                .title(MessageHelper.getMessage("Widoki"))
                .columns(columns)
                .build();

        // The path segment is upper-cased before the enum lookup, so a lower-case segment matches
        // an upper-case constant name. An unknown segment makes valueOf throw before any header is
        // written.
        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());

        response.setContentType("application/octet-stream");
        // Headers are set before getOutputStream is used. The file name takes its suffix from the
        // enum's getExtension, not from the raw path text.
        response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));

        exportService.export(model, extensionEnum, response.getOutputStream());
    }

    /**
     * Maps the three accepted sortBy names to collator-based comparators, throws
     * IllegalArgumentException for any other name, and reverses the order only for DESC.
     */
    private Comparator<ViewDto> comparatorFor(String sortBy, SortDirection sortDirection) {
        Collator collator = CollatorInstance.get();
        Comparator<ViewDto> comparator;
        switch (sortBy) {
            case "translatedName":
                // The Collator orders strings by locale rules instead of raw character codes.
                comparator =  Comparator.comparing((ViewDto::getTranslatedName), collator);
                break;
            case "translatedDescription":
                comparator =  Comparator.comparing((ViewDto::getTranslatedDescription), collator);
                break;
            case "ownerUsername":
                comparator =  Comparator.comparing((ViewDto::getOwnerUsername), collator);
                break;
            default:
                throw new IllegalArgumentException();
        }
        if (sortDirection == SortDirection.DESC) {
            return comparator.reversed();
        }
        return comparator;
    }

    private List<ViewDto> getViews(HttpServletRequest request, ViewFetchType type) {
        // The current user name is used only by the PRIVATE and PUBLIC queries; ALL ignores it.
        String currentUsername = UserContext.current().getUser().getUserName();
        DBManagement dbManagement = new DBManagement(request);
        I18NCustom customI18n = new I18NCustom(request);

        List<UserSearchViewTable> views;
        if (type == ViewFetchType.ALL) {
            views = dbManagement.GetAllUserSearchViews();
        } else {
            // The enum constant name, lower-cased, is passed as the view type: PRIVATE becomes
            // "private" and PUBLIC becomes "public".
            views = dbManagement.GetAllUserSearchViewsForUserWithType(currentUsername, type.name().toLowerCase());
        }
        // A null result from the database layer is replaced by an empty list, so the endpoints
        // return an empty list instead of failing.
        views = views != null? views : new LinkedList<>();

        return views.stream()
                .map(view -> ViewDto.builder()
                        .id(view.getId())
                        .name(view.getViewName())
                        .translatedName(customI18n.getStringSilent(view.getViewName()))
                        .description(view.getViewDescr())
                        .translatedDescription(customI18n.getStringSilent(view.getViewDescr()))
                        .ownerUsername(view.getUserName())
                        .build())
                .sorted(Comparator.comparing(ViewDto::getTranslatedName, CollatorInstance.get()))
                .collect(Collectors.toList());
    }

    /**
     * Renaming PRIVATE or PUBLIC would change the type string sent to the database query.
     */
    private enum ViewFetchType {
        PRIVATE, PUBLIC, ALL
    }
}
