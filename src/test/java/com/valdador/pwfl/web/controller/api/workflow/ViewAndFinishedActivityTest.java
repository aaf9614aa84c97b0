/*
 * Exercises the saved search view endpoints and the finished-activity endpoints through MockMvc
 * GET requests, each made with the session that WebTestSupport builds for a named user. Each test
 * inserts rows with sql, then compares the JSON or CSV bodies it reads back as plain strings. The
 * helpers build on each other: body fetches and decodes, json parses, values collects one field
 * from the whole tree, and page reduces one finished-activity page to its count and activity
 * names. The last test runs many exports at once and checks that each one equals a single serial
 * export.
 */
package com.valdador.pwfl.web.controller.api.workflow;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.WebTestSupport;
import com.valdador.pwfl.util.ShaKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class ViewAndFinishedActivityTest extends WebTestSupport {

    @Autowired
    private ShaKey shaKey;

    /**
     * The status is not checked, so an error body is compared as it is. Decoding as UTF-8 is
     * needed because the expected strings hold Polish letters such as "ł" and "ó".
     */
    private String body(String user, String url) throws Exception {
        return mvc.perform(get(url).session(session(user))).andReturn().getResponse().getContentAsString(UTF_8);
    }

    private JsonNode json(String user, String url) throws Exception {
        return new ObjectMapper().readTree(body(user, url));
    }

    /**
     * findValuesAsText searches the whole tree, so matches from every element are returned in
     * document order.
     */
    private List<String> values(String user, String url, String field) throws Exception {
        return json(user, url).findValuesAsText(field);
    }

    /**
     * The count field is printed through JsonNode.toString, so a numeric count reads as a bare
     * number, as in "3 [Realizacja]".
     */
    private String page(String query) throws Exception {
        JsonNode page = json("fa1", "/activities/finished/" + query);
        return page.get("count") + " " + page.findValuesAsText("activityName");
    }

    @Test
    public void viewsOfTheSessionUserAndTheirFilteredExport() throws Exception {
        // vowner1 owns two private views and one public view. Gamma belongs to vother1 and must
        // not reach vowner1's lists.
        sql("INSERT INTO user_search_views (view_name, view_descr, user_name, view_type) VALUES"
                + " ('Moje_urlopy', 'opis m', 'vowner1', 'private'), ('Beta', 'opis b', 'vowner1', 'private'),"
                + " ('Alfa', 'opis a', 'vowner1', 'public'), ('Gamma', 'opis g', 'vother1', 'private')");
        // The body is a bare true or false: true for admin and false for an ordinary view owner.
        assertEquals("true", body("admin", "/view/shouldseeallviews"));
        assertEquals("false", body("vowner1", "/view/shouldseeallviews"));
        // Only the caller's private views come back, Beta before Moje urlopy, and translatedName
        // shows the stored underscore as a space.
        assertEquals(Arrays.asList("Beta", "Moje urlopy"), values("vowner1", "/view/private", "translatedName"));
        assertEquals(Arrays.asList("Alfa"), values("vowner1", "/view/public", "name"));
        // containsAll rather than equality lets the table hold further views.
        assertEquals(true, values("admin", "/view/all", "name").containsAll(Arrays.asList("Alfa", "Beta", "Gamma", "Moje_urlopy")));
        // A non-admin user is refused both the full list and its CSV export with 403.
        assertEquals(403, mvc.perform(get("/view/all").session(session("vother1"))).andReturn().getResponse().getStatus());
        assertEquals(403, mvc.perform(get("/view/all/export/csv?name=&description=&owner=").session(session("vother1")))
                .andReturn().getResponse().getStatus());
        // The filters match parts of values regardless of case. "A" keeps Beta and Alfa, "OPIS"
        // matches "opis", and "vowner" matches vowner1. DESC then puts Beta first. Rows end in
        // CRLF after a Polish header.
        assertEquals("Nazwa,Opis,Właściciel\r\nBeta,opis b,vowner1\r\nAlfa,opis a,vowner1\r\n",
                body("admin", "/view/all/export/csv?name=A&description=OPIS&owner=vowner&sortDirection=DESC"));
        // Empty filters do not restrict, so the owner alone selects Gamma.
        assertEquals("Nazwa,Opis,Właściciel\r\nGamma,opis g,vother1\r\n",
                body("admin", "/view/all/export/csv?name=&description=&owner=vother1&sortBy=ownerUsername"));
    }

    @Test
    public void finishedActivitiesOfTheSessionUserPagedCountedAndExported() throws Exception {
        sql("INSERT INTO processes (id, proc_def_id, name) VALUES ('fa-p1', 'urlop', 'Wniosek urlopowy'),"
                + " ('fa-p2', 'zakup', 'Zamówienie zakupu')");
        // fa1 owns three activities, one of each status, dated one day apart. fa-a4 belongs to fa2
        // and must never appear in fa1's results.
        sql("INSERT INTO activity_status VALUES ('fa-a1', 'fa-p1', 'Akceptacja', 'fa1', '2024-01-01 10:00:00', 'FAILED'),"
                + " ('fa-a2', 'fa-p2', 'Realizacja', 'fa1', '2024-01-02 10:00:00', 'SUCCESSFUL'),"
                + " ('fa-a3', 'fa-p1', 'Zatwierdzenie', 'fa1', '2024-01-03 10:00:00', 'PROCESSING'),"
                + " ('fa-a4', 'fa-p1', 'Obca', 'fa2', '2024-01-04 10:00:00', 'FAILED')");
        // start is a row offset, not a page number: with limit 1, start=1 gives the second of
        // fa1's three rows. The key is the shaKey of the process id.
        JsonNode row = json("fa1", "/activities/finished/all?start=1&limit=1").get("data").get(0);
        assertEquals("Zamówienie zakupu SUCCESSFUL " + shaKey.get("fa-p2"), row.get("processName").asText() + " " + row.get("status").asText() + " " + row.get("key").asText());
        // count is the total of matching rows (3), not the page size (1).
        assertEquals("3 [Realizacja]", page("all?start=1&limit=1"));
        // fa-a4 is also FAILED, so a count of 1 shows the rows are limited to the session user.
        assertEquals("1 [Akceptacja]", page("failed?start=0&limit=5"));
        assertEquals("3 [Zatwierdzenie, Realizacja, Akceptacja]", page("all?start=0&limit=5&sortBy=activityName&sortDirection=DESC"));
        // A sortBy that is no plain field name still returns all three rows, in the ascending
        // order shown.
        assertEquals("3 [Akceptacja, Realizacja, Zatwierdzenie]", page("all?start=0&limit=5&sortBy=name;DROP TABLE x"));
        // Only the PROCESSING row is exported, with its process name and its date in the form
        // shown.
        assertEquals("Nazwa procesu,Nazwa zadania,Status zadania,Data\r\n"
                        + "Wniosek urlopowy,Zatwierdzenie,PROCESSING,2024-01-03 10:00:00\r\n",
                body("fa1", "/activities/finished/processing/export/csv"));
    }

    @Test
    public void exportsAtTheSameTimeKeepTheirDates() throws Exception {
        sql("INSERT INTO processes (id, proc_def_id, name) VALUES ('fa-p3', 'urlop', 'Wniosek')");
        // SYSTEM_RANGE creates 500 rows, fc1 to fc500. Each date lies X*997 minutes after the
        // start, about 346 days at most, so every row has a distinct day, hour and minute and a
        // date taken from another row would change the output.
        sql("INSERT INTO activity_status SELECT 'fc' || X, 'fa-p3', 'Akceptacja', 'fa3',"
                + " DATEADD('MINUTE', X * 997, TIMESTAMP '2020-01-01 00:00:00'), 'SUCCESSFUL' FROM SYSTEM_RANGE(1, 500)");
        String expected = body("fa3", "/activities/finished/all/export/csv");
        // The header plus 500 rows gives 501, because split drops the empty piece after the final
        // CRLF.
        assertEquals(501, expected.split("\r\n").length);
        // Eight threads run 32 exports, so several are in progress at once.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<String>> exports = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            exports.add(pool.submit(() -> body("fa3", "/activities/finished/all/export/csv")));
        }
        for (Future<String> export : exports) {
            // get rethrows a failed export wrapped in ExecutionException, which fails the test.
            assertEquals(expected, export.get());
        }
        pool.shutdown();
    }
}
