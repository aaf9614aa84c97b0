/*
 * Drives the certificate REST endpoints through MockMvc as the admin session: the application's
 * own store, the JVM system store, and a staging cache that collects certificates from uploads,
 * LDAP, mail and plain servers before they are imported. Class setup runs the JDK keytool to make
 * three EC key pairs in a temp folder under target, and keeps their certificates in CERTS as the
 * expected values. Each test begins with the own store emptied. Small helpers send JSON bodies,
 * require HTTP 200, and check the success flag and localised message in each answer. serve runs a
 * one-shot local TLS server that presents certificate three.
 */
package com.valdador.pwfl.web.controller.api.certificates;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.*;
import com.valdador.pwfl.WebTestSupport;
import com.valdador.pwfl.certificates.CertificateService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.web.controller.api.certificates.dto.CertificateDto;

import java.io.*;
import java.net.*;
import java.lang.reflect.Method;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.cert.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.*;

import org.junit.*;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Certificate job groups through the controllers, then their rules. */
public class CertificatesTest extends WebTestSupport {
    /**
     * PW is the password of every keystore made here and the -storepass given to keytool. OWN and
     * CACHE are the base paths for the own store and the staging cache.
     */
    private static final String PW = "secret1", OWN = "/certificates", CACHE = "/certificates/cache";
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Certificates by alias as generated. Exports and staged entries are compared against these.
     */
    private static final Map<String, Certificate> CERTS = new HashMap<>();
    private static File dir;
    /**
     * After setup this holds server.p12, because the loop reloads it on each pass and three comes
     * last. serve uses it as the TLS key.
     */
    private static KeyStore server;

    @Autowired private CertificateService service;
    @Autowired private CertificateCacheController cache;
    @Autowired private CertificateControllerHelper helper;

    /** one and two in store.p12; three in server.p12 (the test server's key) and three.pem. */
    @BeforeClass
    public static void makeCertificates() throws Exception {
        dir = Files.createTempDirectory(Path.of("target"), "certs").toFile();
        // Each pair is alias and keystore name, so one and two end up in the same store.p12.
        for (String[] c : new String[][] { { "one", "store" }, { "two", "store" }, { "three", "server" } }) {
            keytool("-genkeypair -keyalg EC -alias " + c[0] + " -dname CN=" + c[0] + " -keystore " + c[1] + ".p12");
            server = KeyStore.getInstance(new File(dir, c[1] + ".p12"), PW.toCharArray());
            CERTS.put(c[0], server.getCertificate(c[0]));
        }
        // The PEM copy of three is what the file-upload test sends.
        keytool("-exportcert -rfc -alias three -file three.pem -keystore server.p12");
    }

    private static void keytool(String args) throws Exception {
        // keytool comes from the running JDK and the store password goes first. The rest is split
        // on single spaces, so no argument here may contain a space.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool", "-storepass", PW));
        cmd.addAll(List.of(args.split(" ")));
        // Runs in dir so that relative keystore and file names land there. Any nonzero exit fails
        // the whole class.
        assertEquals(0, new ProcessBuilder(cmd).directory(dir).inheritIO().start().waitFor());
    }

    @Before
    public void emptyOwnStore() {
        // Removes every alias through the service, so each test sees only what it adds itself.
        service.getCertificates().keySet().forEach(service::removeCertificate);
    }

    @Test
    public void ownStoreJobsAndMistakes() throws Exception {
        // Seeds the store directly through the service rather than through the REST endpoints.
        service.importCertificates(Map.of("one", CERTS.get("one"), "two", CERTS.get("two")), false);
        // Each mistake gets a 200 answer with success false and a localised key: an unknown alias,
        // a new alias that is already taken, and a new alias containing a space and an exclamation
        // mark.
        answered(send(put(OWN), "alias", "none", "newAlias", "x"), "Brak_certyfikatu_o_aliasie");
        answered(send(put(OWN), "alias", "one", "newAlias", "two"), "Alias_certyfikatu_zajety");
        answered(send(put(OWN), "alias", "one", "newAlias", "bad alias!"), "Niepoprawny_alias_certyfikatu");
        answered(admin(delete(OWN).param("alias", "none")), "Brak_certyfikatu_o_aliasie");
        assertEquals(List.of("one", "two"), admin(get(OWN)).findValuesAsText("alias"));
        // start is a zero-based offset. With two aliases, start 1 and limit 5 return only two,
        // while count still reports the full total of 2.
        JsonNode page = admin(get(OWN + "/extended").param("start", "1").param("limit", "5"));
        assertEquals(2, page.get("count").asInt());
        assertEquals(List.of("two"), page.findValuesAsText("alias"));
        // A valid rename and a valid delete answer success true with no message, which leaves only
        // uno.
        answered(send(put(OWN), "alias", "one", "newAlias", "uno"), null);
        answered(admin(delete(OWN).param("alias", "two")), null);
        assertEquals(CERTS.get("one"), pem(bytes(get(OWN + "/exportCert").param("alias", "uno"))));
        KeyStore exported = KeyStore.getInstance("JKS");
        // The key store export is read as JKS with password changeit.
        exported.load(new ByteArrayInputStream(bytes(get(OWN + "/exportKeyStore"))), "changeit".toCharArray());
        assertEquals(List.of("uno"), Collections.list(exported.aliases()));
        assertTrue(new String(bytes(get(OWN + "/exportTable/csv")), US_ASCII).contains("uno"));
        assertTrue(admin(get(OWN + "/restartRequired")).get("data").asBoolean());
    }

    @Test
    public void systemStoreJobs() throws Exception {
        // Reads the JVM system store, then exports the first alias listed as PEM.
        JsonNode all = admin(get(OWN + "/system"));
        assertNotNull(pem(bytes(get(OWN + "/system/exportCert").param("alias", all.findValuesAsText("alias").get(0)))));
        // XLSX files are ZIP archives, so the first two bytes must be PK.
        assertEquals("PK", new String(bytes(get(OWN + "/system/exportTable/xlsx")), 0, 2, US_ASCII));
    }

    @Test
    public void stagesFromKeyStoreAndFilesThenImports() throws Exception {
        MockMultipartFile keyStore = new MockMultipartFile("file", "store.p12", null, file("store.p12"));
        // A wrong keystore password is still HTTP 200, carrying success false and the source
        // error.
        answered(admin(multipart(CACHE + "/fetchFromKeyStore").file(keyStore).param("password", "wrong")), "Blad_zrodla_certyfikatu");
        // A successful fetch stages the certificates under a new uuid, and every later cache call
        // must pass that uuid.
        String fromStore = uuid(admin(multipart(CACHE + "/fetchFromKeyStore").file(keyStore).param("password", PW)));
        assertEquals(List.of("one", "two"), admin(get(CACHE).param("uuid", fromStore)).findValuesAsText("alias"));
        // With start 0, limit 1 and descending alias order, only two comes back.
        assertEquals(List.of("two"), admin(get(CACHE + "/extended").param("uuid", fromStore)
                .param("start", "0").param("limit", "1").param("orderDirection", "DESC")).findValuesAsText("alias"));
        // Rename and delete act on the staged copy under fromStore only; the own store is
        // untouched until import.
        answered(send(put(CACHE), "uuid", fromStore, "alias", "two", "newAlias", "deux"), null);
        answered(admin(delete(CACHE).param("uuid", fromStore).param("alias", "one")), null);
        assertEquals(CERTS.get("two"), pem(bytes(get(CACHE + "/export").param("uuid", fromStore).param("alias", "deux"))));
        // The staged alias is the file name without its extension and spaces, so my cert.pem
        // becomes mycert. junk.pem holds a single byte and adds nothing, yet the fetch still
        // succeeds.
        String fromFiles = uuid(admin(multipart(CACHE + "/fetchFromCert").file(new MockMultipartFile("files", "my cert.pem", null,
                file("three.pem"))).file(new MockMultipartFile("files", "junk.pem", null, new byte[] { 1 }))));
        assertEquals(List.of("mycert"), admin(get(CACHE).param("uuid", fromFiles)).findValuesAsText("alias"));
        // Each import copies one staged set into the own store, which @Before emptied, so the list
        // afterwards is exactly deux and mycert.
        answered(send(post(CACHE + "/import"), "uuid", fromStore), null);
        answered(send(post(CACHE + "/import"), "uuid", fromFiles), null);
        assertEquals(List.of("deux", "mycert"), admin(get(OWN)).findValuesAsText("alias"));
        // The cache also checks new aliases against the own store, where deux now exists.
        answered(send(put(CACHE), "uuid", fromFiles, "alias", "mycert", "newAlias", "deux"), "Alias_certyfikatu_zajety");
    }

    @Test
    public void fetchesFromLdapMailAndServers() throws Exception {
        // MERGE inserts or replaces domain 901 at loopback. The bound parameter is the port of a
        // one-shot TLS server presenting three.
        sql("MERGE INTO domains KEY (id) VALUES (901, 'test.local', '127.0.0.1', ?)", serve(null));
        assertTrue(admin(get(OWN + "/ldap")).get("data").toString().contains("{\"id\":901,\"name\":\"test.local\"}"));
        // The LDAP fetch connects to that port and stages the server certificate with the host
        // address as its alias.
        assertStagedServerCertificate(send(post(CACHE + "/fetchFromLDAP"), "targetId", 901));
        // Domain id 902 has no row, so the answer carries the LDAP error key.
        answered(send(post(CACHE + "/fetchFromLDAP"), "targetId", 902), "Blad_przy_pobieraniu_serwera_LDAP");

        // CopyOnWriteArrayList, because the server thread appends while the test thread later
        // reads.
        List<String> heard = new CopyOnWriteArrayList<>();
        String host = "DefaultMailMessageHandler.SMTPMailServer", port = "DefaultMailMessageHandler.SMTPPortNo";
        // These properties point the mail fetch at the local server, and they are cleared
        // afterwards so later tests do not see them.
        System.setProperty(host, "127.0.0.1");
        System.setProperty(port, String.valueOf(serve(heard)));
        assertStagedServerCertificate(admin(post(CACHE + "/fetchFromEmail")));
        // Before starting TLS, the client must send EHLO localhost and then STARTTLS, in that
        // order.
        assertEquals(List.of("EHLO localhost", "STARTTLS"), heard);
        System.clearProperty(host);
        System.clearProperty(port);

        // Binding port 0 and closing the socket gives a port that nothing listens on, so the fetch
        // fails with the source error.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        answered(send(post(CACHE + "/fetchFromServer"), "host", "127.0.0.1", "port", closed.getLocalPort(), "protocol", "SSL"),
                "Blad_zrodla_certyfikatu");
    }

    @Test
    public void refusesWithoutSystemRightAndAuditsChanges() throws Exception {
        // Counting jan's failed audit rows before and after shows that each refused call is
        // audited.
        String failures = "SELECT COUNT(*) FROM audit WHERE username = 'jan' AND success = FALSE";
        long before = ((Number) sql(failures)).longValue();
        // jan lacks the system right, so one delete on the own store and one cache import must
        // each answer 403 and add one failed audit row.
        for (MockHttpServletRequestBuilder call : List.of(delete(OWN).param("alias", "one"), post(CACHE + "/import").contentType(MediaType.APPLICATION_JSON).content("{}"))) {
            mvc.perform(call.session(session("jan"))).andExpect(status().isForbidden());
        }
        assertEquals(before + 2, ((Number) sql(failures)).longValue());
    }

    @Test
    public void stagingAliasesAndPagingRules() throws Exception {
        // staged already holds srv(1) and own holds srv, so numbering must skip both names.
        Map<String, Certificate> staged = new HashMap<>(Map.of("srv(1)", CERTS.get("two"))), own = Map.of("srv", CERTS.get("one"));
        // s r/v reduces to srv. Because srv and srv(1) are taken, three is staged as srv(2).
        cache.addUniquelyToMap("s r/v", CERTS.get("three"), staged, own);
        // x is not added because certificate one is already in own under srv.
        cache.addUniquelyToMap("x", CERTS.get("one"), staged, own);
        // y is not added because three is already staged as srv(2).
        cache.addUniquelyToMap("y", CERTS.get("three"), staged, own);
        assertEquals(Map.of("srv(1)", CERTS.get("two"), "srv(2)", CERTS.get("three")), staged);

        // Each triple is start, limit and expected size over the three certificates. A start past
        // the end gives none, start -1 with limit 2 gives one, and a negative limit returns all.
        for (int[] b : new int[][] { { 0, 2, 2 }, { 1, 5, 2 }, { 5, 1, 0 }, { -1, 2, 1 }, { 0, -1, 3 } }) {
            assertEquals(b[2], helper.getExtended(CERTS, b[0], b[1], "alias", SortDirection.ASC).getData().size());
        }
        for (String field : List.of("alias", "subjectDN", "issuerDN", "fromDate", "toDate", "signature")) {
            // The getter is found by capitalising the field name, so each sortable field needs a
            // matching get method on CertificateDto.
            Method getter = CertificateDto.class.getMethod("get" + Character.toUpperCase(field.charAt(0)) + field.substring(1));
            List<CertificateDto> rows = helper.getExtended(CERTS, 0, -1, field, SortDirection.DESC).getData();
            // Descending order is checked pairwise across all three rows with compareTo, so each
            // getter must return a Comparable.
            for (int i = 1; i < 3; i++) {
                assertTrue(field, ((Comparable) getter.invoke(rows.get(i - 1))).compareTo(getter.invoke(rows.get(i))) >= 0);
            }
        }
    }

    /** One TLS connection on loopback, after SMTP up to STARTTLS when heard is given; closes itself. */
    private static int serve(List<String> heard) throws Exception {
        // The key manager serves the keystore last loaded in setup, so the handshake presents
        // certificate three. No trust managers are set.
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(server, PW.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        // Port 0 takes a free port, with a backlog of 1 and loopback only. Accept and reads time
        // out after 10 seconds, so a client that never comes cannot block the thread for good.
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        listener.setSoTimeout(10000);
        Thread thread = new Thread(() -> {
            // The listener is closed together with the accepted socket, so exactly one connection
            // is served.
            try (listener; Socket socket = listener.accept()) {
                socket.setSoTimeout(10000);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), US_ASCII));
                // When heard is given, the server sends the SMTP greeting, then an EHLO reply
                // advertising STARTTLS, then the go-ahead, and records the client's line after
                // each of the first two. Without heard it goes straight to the TLS handshake on
                // the same socket.
                for (String reply : heard == null ? List.<String>of() : List.of("220 hi", "250-test\r\n250 STARTTLS", "220 go")) {
                    socket.getOutputStream().write((reply + "\r\n").getBytes(US_ASCII));
                    if (!reply.equals("220 go")) heard.add(in.readLine());
                }
                ((SSLSocket) tls.getSocketFactory().createSocket(socket, null, true)).startHandshake();
            } catch (IOException ignored) {
            }
        });
        // Daemon, so a handshake that never completes cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return listener.getLocalPort();
    }

    private void assertStagedServerCertificate(JsonNode answer) throws Exception {
        String uuid = uuid(answer);
        // A certificate fetched from a server is staged under its host, 127.0.0.1.
        assertEquals(List.of("127.0.0.1"), admin(get(CACHE).param("uuid", uuid)).findValuesAsText("alias"));
        assertEquals(CERTS.get("three"), pem(bytes(get(CACHE + "/export").param("uuid", uuid).param("alias", "127.0.0.1"))));
    }

    /**
     * pairs alternate key and value of any JSON type. The HashMap leaves field order in the body
     * unfixed.
     */
    private JsonNode send(MockHttpServletRequestBuilder call, Object... pairs) throws Exception {
        Map<Object, Object> body = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            body.put(pairs[i], pairs[i + 1]);
        }
        return admin(call.contentType(MediaType.APPLICATION_JSON).content(JSON.writeValueAsString(body)));
    }

    private JsonNode admin(MockHttpServletRequestBuilder call) throws Exception {
        return JSON.readTree(bytes(call));
    }

    private byte[] bytes(MockHttpServletRequestBuilder call) throws Exception {
        // Every call runs as admin and must be HTTP 200; errors are judged from the JSON body
        // instead.
        return mvc.perform(call.session(session("admin"))).andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
    }

    /**
     * A null key expects success with a null message; otherwise success must be false and the
     * message must be MessageHelper's text for key. The answer is the assertion message, so a
     * failure shows the whole body.
     */
    private static void answered(JsonNode answer, String key) {
        assertEquals(answer.toString(), key == null, answer.get("success").asBoolean());
        assertEquals(key == null ? null : MessageHelper.getMessage(key), answer.get("message").textValue());
    }

    private static byte[] file(String name) throws IOException {
        return Files.readAllBytes(new File(dir, name).toPath());
    }

    private static Certificate pem(byte[] pem) throws Exception {
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem));
    }

    private static String uuid(JsonNode answer) {
        // findPath searches the whole tree, so the uuid may sit at any depth of the answer.
        return answer.findPath("uuid").asText();
    }
}
