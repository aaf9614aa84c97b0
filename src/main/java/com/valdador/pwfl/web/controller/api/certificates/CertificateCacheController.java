/*
 * Gathers candidate certificates from a remote server, an uploaded keystore or uploaded
 * certificate files, and holds each batch in an in-memory cache under a random UUID until it is
 * imported. Each fetch endpoint builds an alias-to-certificate map, stores it and returns the
 * UUID. Later list, export, rename, delete and import calls pass that UUID back, and tryGetMap
 * resolves it to the same map object, so edits change the cached batch in place. While a batch is
 * built, addUniquelyToMap drops certificates the service already holds or the batch already has,
 * and renames alias collisions with a "(n)" suffix.
 */
package com.valdador.pwfl.web.controller.api.certificates;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.certificates.CertificateService;
import com.valdador.pwfl.certificates.exceptions.CertificateBaseException;
import com.valdador.pwfl.certificates.exceptions.CertificateSourceException;
import com.valdador.pwfl.certificates.exceptions.alias.AliasPresenceException;
import com.valdador.pwfl.certificates.exceptions.alias.NoSuchAliasException;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.controller.api.certificates.dto.CertificateDto;
import com.valdador.pwfl.web.controller.api.certificates.dto.CheckLDAPCertificatesDto;
import com.valdador.pwfl.web.controller.api.certificates.dto.CheckServerCertificatesDto;
import com.valdador.pwfl.web.controller.api.certificates.dto.ImportCertificateDto;
import com.valdador.pwfl.web.controller.api.certificates.dto.RenameAliasDto;
import com.valdador.pwfl.web.controller.api.certificates.fetchers.CertificateFetcher;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.util.JsonMessage;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping(value = "/certificates/cache")
public class CertificateCacheController {

    private static final Logger log = LoggerFactory.getLogger(CertificateCacheController.class);
    @Autowired
    private CertificateService certificateService;
    @Autowired
    private CertificateControllerHelper helper;
    @Autowired
    private DomainService domainService;
    @Autowired
    private AuthorizationHelper authorizationHelper;

    /**
     * Shared by every request this controller serves, because a Spring controller is a singleton
     * by default. A batch is evicted 30 minutes after its last read or write, and each
     * getIfPresent in tryGetMap restarts that timer.
     */
    private Cache<UUID, Map<String, Certificate>> cache = CacheBuilder.newBuilder()
            .expireAfterAccess(30, TimeUnit.MINUTES)
            .build();

    @RequestMapping(method = RequestMethod.POST, value = "import")
    @ResponseBody
    public JsonMessage importCerts(HttpServletRequest request,
                                   @RequestBody ImportCertificateDto importDto) {
        // The builder is created before the rights check so that the callback below can record a
        // failure audit on the request.
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_CERTIFICATES_ADDED);
        // The callback stores a failure audit in the request's "audit" attribute, where the
        // success or failure audit is also placed later in this method.
        authorizationHelper.assertFullAdministrationRights(() -> {
            request.setAttribute("audit", auditBuilder.buildFailure());
        });
        try {
            Map<String, Certificate> certs = tryGetMap(importDto.getUuid());
            // Sets the audit parameters before the import runs, so the failure audits built in the
            // catch blocks also list the aliases, for example "a, b" for a batch with keys a and
            // b.
            auditBuilder.params(ImmutableMap.of("certificate_new_aliases", certs.keySet().stream().collect(Collectors.joining(", "))));
            // The batch stays in the cache after a successful import and is only dropped when it
            // expires.
            certificateService.importCertificates(certs, false);
        } catch (CertificateBaseException e) {
            log.error(e.getMessage(), e);
            request.setAttribute("audit", auditBuilder.buildFailure());
            // Domain exceptions carry their own message key, and the client receives the localized
            // text with a false flag rather than an HTTP error.
            return new JsonMessage(false, MessageHelper.getMessage(e.getMessageKey()));
        } catch (ServiceException e) {
            log.error(e.getMessage(), e);
            request.setAttribute("audit", auditBuilder.buildFailure());
            return new JsonMessage(false, MessageHelper.getMessage("Blad_przy_dodawaniu_certyfikatow"));
        }
        request.setAttribute("audit", auditBuilder.buildSuccess());
        return new JsonMessage();
    }

    @RequestMapping(method = RequestMethod.POST, value = "fetchFromLDAP")
    @ResponseBody
    public JsonMessage fetchFromLDAP(@RequestBody CheckLDAPCertificatesDto ldapDto) throws IOException {
        // An unknown domain id yields an error message instead of an exception.
        Domain domain = domainService.getDomain(ldapDto.getTargetId());
        if (domain == null) {
            return new JsonMessage(false, MessageHelper.getMessage("Blad_przy_pobieraniu_serwera_LDAP"));
        }
        CheckServerCertificatesDto checkDto = new CheckServerCertificatesDto(domain.getDomainServerAdres(),
                domain.getDomainServerPort().intValue(), CertificateProtocol.LDAP);
        // Called as a plain method, so the rights check, de-duplication and caching in
        // fetchFromServer apply to LDAP as well.
        return fetchFromServer(checkDto);
    }

    @RequestMapping(method = RequestMethod.POST, value = "fetchFromEmail")
    @ResponseBody
    public JsonMessage fetchFromEmail() throws IOException {
        // Host and port come from the system's configured SMTP settings rather than from the
        // request, so this endpoint takes no body.
        String host = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPMAILSERVER);
        Long port = SystemProperties.getLong(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO);
        CheckServerCertificatesDto checkDto = new CheckServerCertificatesDto(host, port.intValue(), CertificateProtocol.SMTP);
        return fetchFromServer(checkDto);
    }

    @RequestMapping(method = RequestMethod.POST, value = "fetchFromServer")
    @ResponseBody
    public JsonMessage fetchFromServer(@RequestBody CheckServerCertificatesDto requestBody) throws IOException {
        authorizationHelper.assertFullAdministrationRights(() -> {});

        // Collects only certificates that pass addUniquelyToMap, so it may stay empty and still be
        // cached under a new UUID.
        Map<String, Certificate> certs = new HashMap<>(2);
        String host = requestBody.getHost();
        int port = requestBody.getPort();
        log.debug("Fetching certificates from server {}:{}", host, port);
        // The requested protocol chooses which fetcher implementation connects to the host.
        CertificateFetcher certFetcher = requestBody.getProtocol().createFetcher(host, port);

        try {
            Certificate[] serverCerts = certFetcher.tryFetch(3000);
            // Loaded once and reused for every certificate in the chain, so duplicate and alias
            // checks run against one snapshot of the service's store.
            Map<String, Certificate> internalCerts = certificateService.getCertificates();
            if (serverCerts.length > 0) {
                // The first certificate takes the host as its alias, and the rest take host plus
                // index. For host "srv" and three certificates this gives "srv", "srv-1" and
                // "srv-2", before alias trimming and collision renaming.
                addUniquelyToMap(host, serverCerts[0], certs, internalCerts);
                for (int i = 1; i < serverCerts.length; i++) {
                    addUniquelyToMap(host + '-' + i, serverCerts[i], certs, internalCerts);
                }
            }
        } catch (CertificateBaseException e) {
            log.error(e.getMessage(), e);
            return new JsonMessage(false, MessageHelper.getMessage(e.getMessageKey()));
        } catch (ServiceException e) {
            log.error(e.getMessage(), e);
            return new JsonMessage(false, MessageHelper.getMessage("Blad_przy_dodawaniu_certyfikatow"));
        }
        // The random UUID is the only handle the client gets to this batch, and it comes back in
        // the response data under "uuid".
        UUID uuid = UUID.randomUUID();
        cache.put(uuid, certs);

        JsonMessage message = new JsonMessage();
        message.setData(ImmutableMap.of("uuid", uuid));
        return message;
    }

    @RequestMapping(method = RequestMethod.POST, value = "fetchFromKeyStore")
    @ResponseBody
    public JsonMessage fetchFromKeyStore(@RequestParam String password, @RequestParam MultipartFile file) throws IOException {
        authorizationHelper.assertFullAdministrationRights(() -> {});

        log.debug("Fetching certificates from uploaded KeyStore file");
        // try-with-resources closes the upload stream on both the success path and the exception
        // paths.
        try (InputStream fileStream = file.getInputStream()){
            // Whole-keystore result is filtered in one pass, keeping the keystore's own aliases as
            // the starting names.
            Map<String, Certificate> certs = filterUniquely(certificateService.readCertificatesFromKeyStore(fileStream, password.toCharArray()));
            UUID uuid = UUID.randomUUID();
            cache.put(uuid, certs);

            JsonMessage message = new JsonMessage();
            message.setData(ImmutableMap.of("uuid", uuid));
            return message;
        } catch (CertificateBaseException e) {
            log.error(e.getMessage(), e);
            return new JsonMessage(false, MessageHelper.getMessage(e.getMessageKey()));
        } catch (ServiceException e) {
            log.error(e.getMessage(), e);
            return new JsonMessage(false, MessageHelper.getMessage("Blad_przy_dodawaniu_certyfikatow"));
        }
    }

    @RequestMapping(method = RequestMethod.POST, value = "fetchFromCert")
    @ResponseBody
    public JsonMessage fetchFromCert(@RequestParam MultipartFile[] files) throws IOException {
        authorizationHelper.assertFullAdministrationRights(() -> {});

        log.debug("Fetching certificates from uploaded certificate files");
        // Unlike the keystore path, the batch is filled one file at a time against a single
        // snapshot of the stored certificates.
        Map<String, Certificate> certs = new HashMap<>(4);
        try {
            Map<String, Certificate> internalCerts = certificateService.getCertificates();
            for (MultipartFile file : files) {
                Certificate cert;
                try (InputStream fileStream = file.getInputStream()) {
                    cert = certificateService.readCertificateFromStream(fileStream);
                } catch (CertificateSourceException ignored) {
                    continue;
                }
                String fileName = file.getOriginalFilename();
                // Only the last extension is removed, so "root.ca.pem" becomes "root.ca", while a
                // name without a dot is used unchanged.
                int dotIndex = fileName.lastIndexOf('.');
                if (dotIndex != -1) {
                    fileName = fileName.substring(0, dotIndex);
                }
                addUniquelyToMap(fileName, cert, certs, internalCerts);
            }
        } catch (CertificateBaseException e) {
            log.error(e.getMessage(), e);
            return new JsonMessage(false, MessageHelper.getMessage(e.getMessageKey()));
        } catch (ServiceException e) {
            log.error(e.getMessage(), e);
            return new JsonMessage(false, MessageHelper.getMessage("Blad_przy_dodawaniu_certyfikatow"));
        }
        UUID uuid = UUID.randomUUID();
        cache.put(uuid, certs);

        JsonMessage message = new JsonMessage();
        message.setData(ImmutableMap.of("uuid", uuid));
        return message;
    }

    @RequestMapping(method = RequestMethod.GET)
    @ResponseBody
    public CountedResult<CertificateDto> getCertificates(@RequestParam UUID uuid) {
        authorizationHelper.assertFullAdministrationRights(() -> {});

        log.debug("Reading certificates from cache");
        Map<String, Certificate> certs = tryGetMap(uuid);
        // Builds one DTO per cached entry and sorts by alias ascending. The count is the full
        // batch size because no paging is applied here.
        List<CertificateDto> result = new ArrayList<>(certs.size());

        for (Map.Entry<String, Certificate> cert : certs.entrySet()) {
            result.add(new CertificateDto(cert.getKey(), cert.getValue()));
        }
        helper.sortBy(result, "alias", SortDirection.ASC);
        return new CountedResult<>(certs.size(), result);
    }

    @RequestMapping(method = RequestMethod.GET, value = "extended")
    @ResponseBody
    public CountedResult<CertificateDto> getCertificatesExtended(@RequestParam UUID uuid,
                                                                 @RequestParam int start,
                                                                 @RequestParam int limit,
                                                                 @RequestParam(required = false, defaultValue = "alias") String orderBy,
                                                                 @RequestParam(required = false, defaultValue = "ASC") SortDirection orderDirection) {
        authorizationHelper.assertFullAdministrationRights(() -> {});

        log.debug("Reading certificates from cache");
        // Paging and ordering are delegated to the helper, working on the live cached map.
        return helper.getExtended(tryGetMap(uuid), start, limit, orderBy, orderDirection);
    }

    @RequestMapping(method = RequestMethod.GET, value = "export")
    @ResponseBody
    public void exportCertificate(HttpServletResponse response,
                                  @RequestParam UUID uuid,
                                  @RequestParam String alias) throws IOException {
        authorizationHelper.assertFullAdministrationRights(() -> {});

        log.debug("Exporting certificate from cache");
        // An unknown or expired UUID makes tryGetMap throw, and this method has no catch, so the
        // exception leaves the controller.
        Map<String, Certificate> certs = tryGetMap(uuid);
        Certificate cert = certs.get(alias);
        response.setContentType("application/octet-stream");
        // The download name is the alias with a ".pem" suffix.
        response.setHeader("Content-Disposition", String.format("attachment; filename=\"%s.pem\"", alias));
        certificateService.exportCertificateToStream(cert, response.getOutputStream());
    }

    @RequestMapping(method = RequestMethod.PUT)
    @ResponseBody
    public JsonMessage renameCertificateAlias(@RequestBody RenameAliasDto renameDto) {
        authorizationHelper.assertFullAdministrationRights(() -> {});

        log.debug("Renaming certificate alias in cache from {} to {}", renameDto.getAlias(), renameDto.getNewAlias());
        try {
            Map<String, Certificate> certs = tryGetMap(renameDto.getUuid());
            String alias = renameDto.getAlias();
            // The existence check runs before the new alias is validated, so a missing old alias
            // is reported even when the new alias is also invalid.
            Certificate cert = certs.get(alias);
            if (cert == null) {
                throw new NoSuchAliasException("Certificate with alias " + alias + " does not exists");
            }
            String newAlias = renameDto.getNewAlias();
            certificateService.validateAlias(newAlias);
            // The new alias must be free both in the service's store and in this batch. Renaming
            // "a" to "a" therefore fails, because the batch already contains "a".
            if (aliasExists(newAlias) || certs.containsKey(newAlias)) {
                throw new AliasPresenceException("Certificate with alias " + newAlias + " already exists");
            }
            // Removal and insertion act on the cached map itself, so no cache.put is needed for
            // later requests to see the new alias.
            certs.remove(alias);
            certs.put(newAlias, cert);
        } catch (CertificateBaseException e) {
            log.error(e.getMessage(), e);
            return new JsonMessage(false, MessageHelper.getMessage(e.getMessageKey()));
        } catch (ServiceException e) {
            log.error(e.getMessage(), e);
            return new JsonMessage(false, MessageHelper.getMessage("Blad_przy_zmianie_aliasu_certyfikatu"));
        }
        return new JsonMessage();
    }

    @RequestMapping(method = RequestMethod.DELETE)
    @ResponseBody
    public JsonMessage deleteCertificate(@RequestParam UUID uuid,
                                         @RequestParam String alias) {
        authorizationHelper.assertFullAdministrationRights(() -> {});

        log.debug("Removing certificate with alias {} from cache", alias);
        try {
            Map<String, Certificate> certs = tryGetMap(uuid);
            // A missing alias is turned into NoSuchAliasException so the client gets that
            // exception's localized message.
            if (certs.containsKey(alias)) {
                certs.remove(alias);
            } else {
                throw new NoSuchAliasException("Certificate with alias " + alias + " does not exists");
            }
        } catch (CertificateBaseException e) {
            log.error(e.getMessage(), e);
            return new JsonMessage(false, MessageHelper.getMessage(e.getMessageKey()));
        } catch (ServiceException e) {
            log.error(e.getMessage(), e);
            return new JsonMessage(false, MessageHelper.getMessage("Blad_przy_usuwaniu_certyfikatu"));
        }
        return new JsonMessage();
    }

    @RequestMapping(method = RequestMethod.GET, value = "exportTable/{extension}")
    public void exportCertificatesTable(HttpServletResponse response,
                                        @RequestParam UUID uuid,
                                        @PathVariable String extension,
                                        @RequestParam(required = false, defaultValue = "alias") String orderBy,
                                        @RequestParam(required = false, defaultValue = "ASC") SortDirection orderDirection) throws IOException {
        authorizationHelper.assertFullAdministrationRights(() -> {});

        log.debug("Exporting certificates table from cache");
        // Calls getCertificatesExtended directly with start 0 and limit -1, which repeats the
        // rights check and the cache lookup inside that method.
        helper.exportCertificatesDto(response, extension, MessageHelper.getMessage("Certyfikaty_wlasne"),
                getCertificatesExtended(uuid, 0, -1, orderBy, orderDirection));
    }

    /**
     * Central lookup for every UUID-based endpoint. An absent or evicted batch throws
     * CertificateSourceException, which some callers turn into an error message and others let
     * propagate.
     */
    private Map<String, Certificate> tryGetMap(UUID uuid) {
        Map<String, Certificate> certs = cache.getIfPresent(uuid);
        if (certs == null) {
            throw new CertificateSourceException("Requested certificates (UUID: " + uuid + ") does not exist in a cache");
        }
        return certs;
    }

    /**
     * Checks only the service's stored certificates. The rename code checks the batch separately.
     */
    private boolean aliasExists(String alias) {
        return certificateService.getCertificate(alias) != null;
    }

    private Map<String, Certificate> filterUniquely(Map<String, Certificate> certs) {
        // Fetched once per call, so every entry is compared against the same snapshot of stored
        // certificates.
        Map<String, Certificate> internalCerts = certificateService.getCertificates();
        Map<String, Certificate> filteredCerts = new HashMap<>();
        for (Map.Entry<String, Certificate> entry : certs.entrySet()) {
            addUniquelyToMap(entry.getKey(), entry.getValue(), filteredCerts, internalCerts);
        }
        return filteredCerts;
    }

    /**
     * Adds cert to certs unless an equal certificate is already stored in the service or in the
     * batch, in which case it is dropped silently. Certificate.equals compares encoded forms, so
     * the same certificate under a different alias still counts as a duplicate.
     */
    void addUniquelyToMap(String alias, Certificate cert,
                                  Map<String, Certificate> certs,
                                  Map<String, Certificate> internalCerts) {
        if (!internalCerts.containsValue(cert) && !certs.containsValue(cert)) {
            // The alias is cleaned before any collision test, so two inputs that trim to the same
            // alias collide here.
            String validAlias = certificateService.trimInvalidAliasChars(alias);
            if (internalCerts.containsKey(validAlias) || certs.containsKey(validAlias)) {
                // The suffix starts at 1 and increases until a name is free in both maps. If "srv"
                // and "srv(1)" are taken, the loop stops at "srv(2)".
                int i = 1;
                String tempAlias = validAlias + '(' + i + ')';
                while (internalCerts.containsKey(tempAlias) || certs.containsKey(tempAlias)) {
                    tempAlias = validAlias + '(' + (++i) + ')';
                }
                certs.put(tempAlias, cert);
            } else {
                certs.put(validAlias, cert);
            }
        }
    }
}
