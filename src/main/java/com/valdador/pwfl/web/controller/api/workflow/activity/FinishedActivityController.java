/*
 * Serves the current user's finished workflow activities as paged JSON lists or as downloadable
 * export files, in four groups: all of them, or only those whose current status is FAILED,
 * SUCCESSFUL or PROCESSING. Every listing and export endpoint delegates to getFinishedActivities,
 * which picks either the unfiltered or the status-filtered query on ActivityStatusManagerExtended,
 * counts the matching rows separately and maps each row to a FinishedActivityDto. Export endpoints
 * request the whole result from offset 0 and pass its rows to exportActivities, which turns them
 * into four localized columns and streams the file produced by ExportService to the response.
 */
package com.valdador.pwfl.web.controller.api.workflow.activity;

import com.talrarex.database.workflow.activities.ActivityStatusExtended;
import com.talrarex.database.workflow.activities.ActivityStatusManagerExtended;
import com.talrarex.database.workflow.activities.ActivityStatusType;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.ShaKey;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Endpoints come in pairs per status group: one returns a page chosen by start and limit, and the
 * other writes every matching row as a file whose format comes from the extension path segment.
 */
@Controller()
@RequestMapping("activities/finished")
public class FinishedActivityController {

    /**
     * Formats createdTime for the export's date column as year-month-day with a 24-hour clock;
     * one formatter per thread, as SimpleDateFormat is not thread-safe.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

    /**
     * Derives each DTO's key from its process id; it is used only while mapping rows in
     * getFinishedActivities.
     */
    @Autowired
    private ShaKey shaEncoder;
    @Autowired
    private ExportService exportService;

    /**
     * start and limit are required, so Spring rejects a request missing either before this method
     * runs; a missing sortBy reaches the query as null.
     */
    @ResponseBody
    @RequestMapping("all")
    public CountedResult<FinishedActivityDto> getAllFinishedActivities(@RequestParam Integer start,
                                                                       @RequestParam Integer limit,
                                                                       @RequestParam(required = false) String sortBy,
                                                                       @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) {
        // A null status type makes getFinishedActivities use the unfiltered query and count.
        return getFinishedActivities(null, start, limit, sortBy, sortDirection);
    }

    @ResponseBody
    @RequestMapping("all/export/{extension}")
    public void exportAllFinishedActivities(HttpServletResponse response, @PathVariable String extension, @RequestParam(required = false) String sortBy,
                                            @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) throws IOException {
        // Offset 0 with Integer.MAX_VALUE as the limit asks for every matching row; the total
        // count is fetched as well, but only the data is exported.
        CountedResult<FinishedActivityDto> finishedActivities = getFinishedActivities(null, 0, Integer.MAX_VALUE, sortBy, sortDirection);
        exportActivities(finishedActivities.getData(), extension, response);
    }

    @ResponseBody
    @RequestMapping("failed")
    public CountedResult<FinishedActivityDto> getFailedFinishedActivities(@RequestParam Integer start,
                                                                          @RequestParam Integer limit,
                                                                          @RequestParam(required = false) String sortBy,
                                                                          @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) {
        return getFinishedActivities(ActivityStatusType.FAILED, start, limit, sortBy, sortDirection);
    }

    @ResponseBody
    @RequestMapping("failed/export/{extension}")
    public void exportFailedFinishedActivities(HttpServletResponse response, @PathVariable String extension, @RequestParam(required = false) String sortBy,
                                               @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) throws IOException {
        CountedResult<FinishedActivityDto> finishedActivities = getFinishedActivities(ActivityStatusType.FAILED, 0, Integer.MAX_VALUE, sortBy, sortDirection);
        exportActivities(finishedActivities.getData(), extension, response);
    }

    @ResponseBody
    @RequestMapping("successful")
    public CountedResult<FinishedActivityDto> getSuccessfulFinishedActivities(@RequestParam Integer start,
                                                                              @RequestParam Integer limit,
                                                                              @RequestParam(required = false) String sortBy,
                                                                              @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) {
        return getFinishedActivities(ActivityStatusType.SUCCESSFUL, start, limit, sortBy, sortDirection);
    }

    @ResponseBody
    @RequestMapping("successful/export/{extension}")
    public void exportSuccessfulFinishedActivities(HttpServletResponse response, @PathVariable String extension, @RequestParam(required = false) String sortBy,
                                                   @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) throws IOException {
        CountedResult<FinishedActivityDto> finishedActivities = getFinishedActivities(ActivityStatusType.SUCCESSFUL, 0, Integer.MAX_VALUE, sortBy, sortDirection);
        exportActivities(finishedActivities.getData(), extension, response);
    }

    /**
     * Same paging contract as the other list endpoints, filtered to activities whose current
     * status is PROCESSING.
     */
    @ResponseBody
    @RequestMapping("processing")
    public CountedResult<FinishedActivityDto> getProcessingFinishedActivities(@RequestParam Integer start,
                                                                              @RequestParam Integer limit,
                                                                              @RequestParam(required = false) String sortBy,
                                                                              @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) {
        return getFinishedActivities(ActivityStatusType.PROCESSING, start, limit, sortBy, sortDirection);
    }

    @ResponseBody
    @RequestMapping("processing/export/{extension}")
    public void exportProcessingFinishedActivities(HttpServletResponse response, @PathVariable String extension, @RequestParam(required = false) String sortBy,
                                                   @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) throws IOException {
        CountedResult<FinishedActivityDto> finishedActivities = getFinishedActivities(ActivityStatusType.PROCESSING, 0, Integer.MAX_VALUE, sortBy, sortDirection);
        exportActivities(finishedActivities.getData(), extension, response);
    }

    /**
     * Both the page and the total are scoped to the logged-in user's name, and the count covers
     * all of that user's matching activities, not just the returned page; for example, start 20
     * and limit 10 over 57 matches yields 10 rows with count 57.
     */
    private CountedResult<FinishedActivityDto> getFinishedActivities(ActivityStatusType statusType, Integer start,
                                                                     Integer limit,
                                                                     String sortBy,
                                                                     SortDirection sortDirection) {
        String userName = UserContext.current().getUser().getUserName();

        List<ActivityStatusExtended> activities;
        Long count;
        // The all-statuses branch uses dedicated query and count methods rather than an array
        // holding every status type.
        if (statusType == null) {
            // The manager takes an ascending flag, so any direction other than ASC sorts
            // descending.
            activities = ActivityStatusManagerExtended.getAllActivitiesCurrentStatusWithNames(userName, start, limit, sortBy, sortDirection == SortDirection.ASC);
            count = ActivityStatusManagerExtended.countAllActivitiesCurrentStatus(userName);
        } else {
            // The filtered query takes an array of types; a single-element array restricts the
            // results to the one requested status.
            ActivityStatusType[] activityStatusTypes = new ActivityStatusType[]{statusType};
            activities = ActivityStatusManagerExtended.getActivitiesCurrentStatusWithNames(userName, activityStatusTypes, start, limit, sortBy, sortDirection == SortDirection.ASC);
            // The count uses the same user and type array as the page query, so it counts the same
            // set of rows.
            count = ActivityStatusManagerExtended.countActivitiesCurrentStatus(userName, activityStatusTypes);
        }
        // The mapping keeps the row order from the query, so the sort chosen by sortBy and the
        // direction carries through to the JSON and the export.
        List<FinishedActivityDto> activitiesDto = activities.stream()
                .map(activity -> FinishedActivityDto.builder()
                        .activityId(activity.getActivityId())
                        .processId(activity.getProcessId())
                        .activityName(activity.getActivityName())
                        .processName(activity.getProcessName())
                        .createdTime(activity.getCreateDate())
                        .status(activity.getTypeAsEnum())
                        .key(shaEncoder.get(activity.getProcessId()))
                        .build())
                .collect(Collectors.toList());

        // Callers use count for paging and data for the rows that are shown or exported.
        return new CountedResult<>(count, activitiesDto);
    }

    /**
     * Builds the four-column model from the rows and writes it as an attachment; the extension
     * string picks both the export format and the file name suffix.
     */
    private void exportActivities(List<FinishedActivityDto> activities, String extension, HttpServletResponse response) throws IOException {
        // Column headers are looked up through MessageHelper; each column reads the same row list
        // with its own getter, which keeps the columns aligned row by row.
        List<ExportColumn> columns = Arrays.asList(
                ExportColumnBuilder.create()
                        .name(MessageHelper.getMessage("Nazwa_procesu"))
                        .data(activities)
                        .by(FinishedActivityDto::getProcessName)
                        .build(),
                ExportColumnBuilder.create()
                        .name(MessageHelper.getMessage("Nazwa_zadania"))
                        .data(activities)
                        .by(FinishedActivityDto::getActivityName)
                        .build(),
                ExportColumnBuilder.create()
                        .name(MessageHelper.getMessage("Status_zadania"))
                        .data(activities)
                        .by(finishedActivityDto -> finishedActivityDto.getStatus().toString())
                        .build(),
                ExportColumnBuilder.create()
                        .name(MessageHelper.getMessage("Data"))
                        .data(activities)
                        .by(finishedActivityDto -> dateFormat.get().format(finishedActivityDto.getCreatedTime()))
                        .build()
        );

        // The title key is resolved through MessageHelper in the same way as the column headers.
        ExportModel model = ExportModel.builder()
                .title(MessageHelper.getMessage("Zadania_wykonane"))
                .columns(columns)
                .build();

        // Upper-casing makes the path segment case-insensitive, so "csv" is looked up as "CSV"; a
        // name with no matching constant makes valueOf throw IllegalArgumentException before any
        // header is written.
        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());

        // Content type and disposition are set before the output stream is fetched and written,
        // because headers cannot change once the body has been committed.
        response.setContentType("application/octet-stream");
        // The download is always named export plus the enum's own extension, which can differ from
        // the raw path segment the client sent.
        response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));

        // ExportService writes directly into the response stream, and the method returns void, so
        // the response body is just the exported file.
        exportService.export(model, extensionEnum, response.getOutputStream());
    }

    /**
     * Lombok generates getters, setters, an all-arguments constructor and the builder used in
     * getFinishedActivities; the JSON responses and the export columns read the getters.
     */
    @Getter
    @Setter
    @AllArgsConstructor
    @Builder
    private static class FinishedActivityDto {
        private String processId;
        private String activityId;

        private String processName;
        private String activityName;
        private Date createdTime;

        private ActivityStatusType status;

        /**
         * Derived by shaEncoder from processId and sent with the ids in the JSON rows; the export
         * does not include it.
         */
        private String key;
    }
}
