/*
 * Serves the /certificates endpoints for listing, paging, downloading, renaming and deleting own
 * and system certificates, plus a list of configured domains and a restart flag. Every handler
 * starts with the full-administration check on AuthorizationHelper. Reads fetch
 * alias-to-certificate maps from CertificateService, wrap each entry in a CertificateDto and
 * return a CountedResult. Sorting, paging and table export go through CertificateControllerHelper.
 * Rename and delete prepare an audit record first and store its success or failure form in the
 * request attribute "audit", whichever way the call ends. Binary downloads set an attachment
 * header, then write straight to the servlet output stream.
 */
package com.valdador.pwfl.web.controller.api.certificates;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.certificates.CertificateService;
import com.valdador.pwfl.certificates.exceptions.CertificateBaseException;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.controller.api.certificates.dto.CertificateDto;
import com.valdador.pwfl.web.controller.api.certificates.dto.DomainInfoDto;
import com.valdador.pwfl.web.controller.api.certificates.dto.RenameAliasDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.util.JsonMessage;

import java.io.IOException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

/**
 * Stateless apart from its injected services, so one instance can serve concurrent requests; each
 * handler works only on its own locals and the request or response it is given.
 */
@Controller
@RequestMapping("/certificates")
public class CertificateController {

    private static final Logger log = LoggerFactory.getLogger(CertificateController.class);

    @Autowired
    private CertificateService certificateService;

    @Autowired
    private CertificateControllerHelper helper;

    @Autowired
    private DomainService domainService;

    @Autowired
    private AuthorizationHelper authorizationHelper;

    @RequestMapping(method = RequestMethod.GET, value = "restartRequired")
    @ResponseBody
    public JsonMessage restartRequired() {
		// An empty callback is passed because read endpoints record no audit entry; only rename
		// and delete pass a callback that stores a failure audit.
		authorizationHelper.assertFullAdministrationRights(()-> {});
		JsonMessage msg = new JsonMessage();
		// The restart flag goes into the data field of an otherwise default JsonMessage.
		msg.setData(certificateService.isRestartRequired());
        return msg;
    }

    @RequestMapping(method = RequestMethod.GET, value = "ldap")
    @ResponseBody
    public CountedResult<DomainInfoDto> getLDAPServers() {
		authorizationHelper.assertFullAdministrationRights(()-> {});
		// Only each domain's id and name reach the client; the count equals the list length
		// because the whole list is returned unpaged.
		List<Domain> domains = domainService.getDomainList();
		List<DomainInfoDto> result = new ArrayList<>(domains.size());
		for (Domain domain : domains) {
		    result.add(new DomainInfoDto(domain.getId(), domain.getDomainName()));
		}
		return new CountedResult<>(result.size(), result);
    }

    @RequestMapping(method = RequestMethod.GET)
    @ResponseBody
    public CountedResult<CertificateDto> getCertificates() {
		authorizationHelper.assertFullAdministrationRights(()-> {});
		Map<String, Certificate> certs = certificateService.getCertificates();
		List<CertificateDto> result = new ArrayList<>(certs.size());
		for (Map.Entry<String, Certificate> cert : certs.entrySet()) {
		    result.add(new CertificateDto(cert.getKey(), cert.getValue()));
		}
		// The map's iteration order is not relied on; the list is sorted by alias, ascending,
		// before it is returned.
		helper.sortBy(result, "alias", SortDirection.ASC);
		return new CountedResult<>(certs.size(), result);
    }

    /**
     * Pages over the same set as the plain listing: start and limit are clamped by the helper, and
     * a negative limit returns everything from start on. The reported count is the full set size,
     * not the page length; sorting defaults to alias, ascending.
     */
    @RequestMapping(method = RequestMethod.GET, value = "extended")
    @ResponseBody
    public CountedResult<CertificateDto> getCertificatesExtended(@RequestParam final int start,
	    @RequestParam final int limit,
	    @RequestParam(required = false, defaultValue = "alias") final String orderBy,
	    @RequestParam(required = false, defaultValue = "ASC") final SortDirection orderDirection) {
		authorizationHelper.assertFullAdministrationRights(()-> {});
		return helper.getExtended(certificateService.getCertificates(), start, limit, orderBy, orderDirection);
    }

    @RequestMapping(method = RequestMethod.GET, value = "system")
    @ResponseBody
    public CountedResult<CertificateDto> getSystemCertificates() {
		authorizationHelper.assertFullAdministrationRights(()-> {});
		// Same as the plain listing but read from the system store, so aliases here are looked up
		// by the system variants of the export endpoints.
		Map<String, Certificate> certs = certificateService.getSystemCertificates();
		List<CertificateDto> result = new ArrayList<>(certs.size());
		for (Map.Entry<String, Certificate> cert : certs.entrySet()) {
		    result.add(new CertificateDto(cert.getKey(), cert.getValue()));
		}
		helper.sortBy(result, "alias", SortDirection.ASC);
		return new CountedResult<>(certs.size(), result);
    }

    /**
     * Paged counterpart of the system listing, with the same clamping, default order and full-size
     * count as the own-certificate paging endpoint.
     */
    @RequestMapping(method = RequestMethod.GET, value = "system/extended")
    @ResponseBody
    public CountedResult<CertificateDto> getSystemCertificatesExtended(@RequestParam final int start,
	    @RequestParam final int limit,
	    @RequestParam(required = false, defaultValue = "alias") final String orderBy,
	    @RequestParam(required = false, defaultValue = "ASC") final SortDirection orderDirection) {
		authorizationHelper.assertFullAdministrationRights(()-> {});
		return helper.getExtended(certificateService.getSystemCertificates(), start, limit, orderBy, orderDirection);
    }

    @RequestMapping(method = RequestMethod.GET, value = "exportKeyStore")
    @ResponseBody
    public void exportCertificatesKeyStore(final HttpServletResponse response) throws IOException {
		authorizationHelper.assertFullAdministrationRights(()-> {});
		Map<String, Certificate> certs = certificateService.getCertificates();
		// Headers go out before the body, since they can no longer change once writing to the
		// output stream has committed the response.
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition", "attachment; filename=\"keystore.jks\"");
		// All own certificates go into one keystore file, keystore.jks, written with the helper's
		// fixed export password.
		certificateService.exportCertificatesToKeyStore(certs, response.getOutputStream(), helper.EXPORT_KEYSTORE_PASSWORD);
    }

    @RequestMapping(method = RequestMethod.GET, value = "exportCert")
    @ResponseBody
    public void exportCertificate(final HttpServletResponse response, @RequestParam final String alias) throws IOException {
		authorizationHelper.assertFullAdministrationRights(()-> {});
		Certificate cert = certificateService.getCertificate(alias);
		response.setContentType("application/octet-stream");
		// The alias goes into the download filename as given, e.g. alias "server1" yields
		// server1.pem.
		response.setHeader("Content-Disposition", String.format("attachment; filename=\"%s.pem\"", alias));
		certificateService.exportCertificateToStream(cert, response.getOutputStream());
    }

    @RequestMapping(method = RequestMethod.GET, value = "system/exportCert")
    @ResponseBody
    public void exportSystemCertificate(final HttpServletResponse response, @RequestParam final String alias) throws IOException {
		authorizationHelper.assertFullAdministrationRights(()-> {});
		// Looks the alias up in the system store instead of the own-certificate store; the rest
		// matches exportCertificate.
		Certificate cert = certificateService.getSystemCertificate(alias);
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition", String.format("attachment; filename=\"%s.pem\"", alias));
		certificateService.exportCertificateToStream(cert, response.getOutputStream());
    }

    @RequestMapping(method = RequestMethod.PUT)
    @ResponseBody
    public JsonMessage renameCertificateAlias(HttpServletRequest request, @RequestBody final RenameAliasDto renameDto) {
    	// The audit builder is built before the rights check so that the check's callback can
    	// place a failure record under the "audit" request attribute.
    	AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_CERTIFICATES_RENAMED)
    			.params(
    					ImmutableMap.of(
    		    				"certificate_old_alias", renameDto.getAlias(),
    		    				"certificate_new_alias", renameDto.getNewAlias()
    		    		));
		authorizationHelper.assertFullAdministrationRights(()-> request.setAttribute("audit", auditBuilder.buildFailure()));
		// Service errors become an unsuccessful JsonMessage with localized text instead of
		// propagating. A CertificateBaseException supplies its own message key; any other
		// ServiceException gets a fixed rename-error key. Both paths log the error and record a
		// failure audit.
		try {
		    certificateService.renameCertificate(renameDto.getAlias(), renameDto.getNewAlias());
		} catch (CertificateBaseException e) {
		    log.error(e.getMessage(), e);
		    request.setAttribute("audit", auditBuilder.buildFailure());
		    return new JsonMessage(false, MessageHelper.getMessage(e.getMessageKey()));
		} catch (ServiceException e) {
		    log.error(e.getMessage(), e);
		    request.setAttribute("audit", auditBuilder.buildFailure());
		    return new JsonMessage(false, MessageHelper.getMessage("Blad_przy_zmianie_aliasu_certyfikatu"));
		}
		// Success is recorded only when the service call returned without an exception.
		request.setAttribute("audit", auditBuilder.buildSuccess());
		return new JsonMessage();
    }

    @RequestMapping(method = RequestMethod.DELETE)
    @ResponseBody
    public JsonMessage deleteCertificate(HttpServletRequest request, @RequestParam final String alias) {
    	// Delete audits carry only the removed alias, under the same parameter name that rename
    	// uses for the old alias.
    	AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_CERTIFICATES_REMOVED)
    			.params(
    					ImmutableMap.of(
    		    				"certificate_old_alias", alias
    		    		));
		authorizationHelper.assertFullAdministrationRights(()-> request.setAttribute("audit", auditBuilder.buildFailure()));
		// Handles errors the same way as rename: certificate-specific errors use their own message
		// key, and other ServiceExceptions use a fixed delete-error key.
		try {
		    certificateService.removeCertificate(alias);
		} catch (CertificateBaseException e) {
		    log.error(e.getMessage(), e);
		    request.setAttribute("audit", auditBuilder.buildFailure());
		    return new JsonMessage(false, MessageHelper.getMessage(e.getMessageKey()));
		} catch (ServiceException e) {
		    log.error(e.getMessage(), e);
		    request.setAttribute("audit", auditBuilder.buildFailure());
		    return new JsonMessage(false, MessageHelper.getMessage("Blad_przy_usuwaniu_certyfikatu"));
		}
		// Reached only after removal succeeded, so a success audit never follows a failed delete.
		request.setAttribute("audit", auditBuilder.buildSuccess());
		return new JsonMessage();
    }

    /**
     * Exports every own certificate in the requested order, using start 0 and limit -1 to disable
     * paging. The file format is named by the path segment, and the table title comes from a
     * localized message.
     */
    @RequestMapping(method = RequestMethod.GET, value = "exportTable/{extension}")
    public void exportCertificatesTable(final HttpServletResponse response,
	    @PathVariable final String extension,
	    @RequestParam(required = false, defaultValue = "alias") final String orderBy,
	    @RequestParam(required = false, defaultValue = "ASC") final SortDirection orderDirection) throws IOException {
		authorizationHelper.assertFullAdministrationRights(()-> {});
		// Calls the paged handler directly rather than the service, so the rights check runs a
		// second time and the same sorting rules apply.
		helper.exportCertificatesDto(response, extension, MessageHelper.getMessage("Certyfikaty_wlasne"),
			getCertificatesExtended(0, -1, orderBy, orderDirection));
    }

    /**
     * System-store counterpart of the table export, with its own localized title.
     */
    @RequestMapping(method = RequestMethod.GET, value = "system/exportTable/{extension}")
    public void exportSystemCertificatesTable(final HttpServletResponse response,
	    @PathVariable final String extension,
	    @RequestParam(required = false, defaultValue = "alias") final String orderBy,
	    @RequestParam(required = false, defaultValue = "ASC") final SortDirection orderDirection) throws IOException {
		authorizationHelper.assertFullAdministrationRights(()-> {});
		helper.exportCertificatesDto(response, extension, MessageHelper.getMessage("Certyfikaty_systemowe"),
			getSystemCertificatesExtended(0, -1, orderBy, orderDirection));
    }
}
