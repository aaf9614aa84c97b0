/*
 * Checks three audit parameter formatters, each of which turns the map of parameters stored with
 * an action into the map shown for an audit entry. The local format helper builds an
 * insertion-ordered map from alternating keys and values and compares the result's toString, so
 * each expected string fixes key order, key names and translated values. Where a formatter reads
 * process or activity names from the database, the rows are inserted first through the inherited
 * sql helper.
 */
package com.valdador.pwfl.audit.formatter;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.WebTestSupport;

import java.util.LinkedHashMap;

import org.junit.Test;

public class AuditFormattersTest extends WebTestSupport {

    /**
     * keyValues must have an even length; an odd count makes the last key read past the array and
     * throw ArrayIndexOutOfBoundsException.
     */
    private static String format(Formatter formatter, String... keyValues) {
        LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            parameters.put(keyValues[i], keyValues[i + 1]);
        }
        return formatter.format(parameters).toString();
    }

    @Test
    public void deleteOrAbortProcessFormatsWhatTheAbortActionsStore() {
        request("fmt1");
        Formatter f = new DeleteOrAbortProcessFormatter();
        // When processDefId is given, the shown process name differs from the passed process_name
        // and processDefId itself is dropped from the output. An empty operation_source is shown
        // as a default label.
        assertEquals("{ProcessId=p1, package_name=kadry, process_name=Wniosek o urlop,"
                        + " operation_source=Wyszukiwanie zaawansowane, is_group_operation=Tak}",
                format(f, "ProcessId", "p1", "package_name", "kadry", "process_name", "Wniosek urlopowy",
                        "processDefId", "urlop", "operation_source", "", "is_group_operation", "Tak"));
        // Known operation_source codes are replaced by readable labels.
        assertEquals("{operation_source=Administracja pakietami}", format(f, "operation_source", "administracja_pakiety"));
        assertEquals("{operation_source=Widok Moje urlopy}", format(f, "operation_source", "Moje_urlopy"));
        // Without processDefId, process_name passes through unchanged and the key processId keeps
        // its spelling.
        assertEquals("{processId=p2, process_name=Wniosek urlopowy}",
                format(f, "processId", "p2", "process_name", "Wniosek urlopowy"));
    }

    @Test
    public void acceptManyActivitiesNamesTheActivityOfTheFirstPair() {
        // The formatter resolves the names from these two tables, using the ids carried in
        // processActivityIds.
        sql("INSERT INTO processes (id, proc_def_id, name) VALUES ('fmt-p1', 'urlop', 'Wniosek urlopowy')");
        sql("INSERT INTO activity_status (activity_id, process_id, activity_name) VALUES ('fmt-a1', 'fmt-p1', 'Akceptacja')");
        Formatter f = new AcceptManyActivitiesFormatter();
        // processActivityIds is a process id and an activity id joined by a semicolon. A blank
        // acceptFromAllPages maps to Nie.
        assertEquals("{PROCESS_NAME=Wniosek urlopowy, ACTIVITY_NAME=Akceptacja, BUTTON_NAME=Akceptuj,"
                        + " NUMBER_OF_ACCEPTED_TASKS=3, ACCEPT_FROM_ALL_PAGES=Nie}",
                format(f, "processActivityIds", "fmt-p1;fmt-a1", "acceptButtonActionName", "Akceptuj",
                        "numberOfAcceptedTasks", "3", "acceptFromAllPages", " "));
        // Ids after the first pair are ignored, absent keys come out with null values, and true
        // maps to Tak.
        assertEquals(true, format(f, "processActivityIds", "fmt-p1;fmt-a1;x", "acceptFromAllPages", "true")
                .endsWith("BUTTON_NAME=null, NUMBER_OF_ACCEPTED_TASKS=null, ACCEPT_FROM_ALL_PAGES=Tak}"));
        // A lone process id with no activity part gives an empty map.
        assertEquals("{}", format(f, "processActivityIds", "fmt-p1"));
    }

    @Test
    public void saveProcessSettingsTranslatesEachFlag() {
        Formatter f = new SaveProcessSettingsFormatter();
        // procTypeId zakup becomes the process name. true is accepted in any letter case and gives
        // Tak, while each flag that is empty or not given gives Nie.
        assertEquals("{PROCESS_NAME=Zamówienie zakupu, ACCEPT_TASK_WITH_PASSWORD=Tak, SHOW_DOCUMENTS_PANEL=Nie,"
                        + " SHOW_INFO_PANEL=Tak, SHOW_DESCRIPTION_PANEL=Nie, SHOW_HISTORY_PANEL=Nie, SHOW_MAP_PANEL=Nie,"
                        + " FUTURE_TASKS=Nie, NOTIFS=Nie, ALLOW_MOBILE=Nie}",
                format(f, "procTypeId", "zakup", "acceptTaskWithPassword", "true", "showInfoPanel", "TRUE", "notifs", ""));
        // Rather than a partial map, the whole result is empty both for procTypeId brak and when a
        // flag holds a value such as tak.
        assertEquals("{}", format(f, "procTypeId", "brak"));
        assertEquals("{}", format(f, "procTypeId", "zakup", "allowMobile", "tak"));
    }
}
