/*
 * Exports operday documents (purchases, Z-reports, withdrawals, introductions) on a recurring
 * timer, uploads each batch as one file to a file server over HTTP, then registers that file with
 * a remote listener. The timer is only created at startup when the registry gives an ERPI module
 * URL and a receiver JNDI name is configured. Each tick first retries stored registrations that
 * failed earlier. A new upload is registered right away only when every stored one succeeded;
 * otherwise it is stored behind them. Registry and config values are cached in fields after their
 * first non-null lookup, and transactions are bean-managed through UserTransaction.
 */
package ru.vallera.operday.transport.sending.erpi;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.transaction.UserTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.ERPIntegration.operday.transport.centrum.RetailMessageListener;
import ru.vallera.commons.amf.io.Utils;
import ru.vallera.httpclient.HttpClient;
import ru.vallera.operday.configuration.OperDayConfigurationManagerLocal;
import ru.vallera.operday.exporter.OperdayDocumentsExporter;
import ru.vallera.operday.exporter.vo.OperdayDocumentsCatalogVO;
import ru.vallera.operday.exporter.vo.cashinout.IntroductionVO;
import ru.vallera.operday.exporter.vo.cashinout.WithdrawalVO;
import ru.vallera.operday.exporter.vo.purchase.PurchaseVO;
import ru.vallera.operday.exporter.vo.zreport.ZReportVO;
import ru.vallera.setretailx.register.RegisterManagerLocal;
import ru.vallera.transport.DataTypesEnum;
import ru.vallera.transport.TransferObject;
import ru.vallera.transport.TransferObjectsManager;
import ru.vallera.transport.TransferObjectsManagerFactory;

@Startup
@Singleton(name = "SET/SenderFiscalInfoToCentrum")
@TransactionManagement(TransactionManagementType.BEAN)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@DependsOn({ "SET/RegisterManager", "SET/OperDayConfigurationManager" })
public class SenderFiscalInfoToCentrum implements SenderFiscalInfoToCentrumLocal {

	private final static Logger log = LoggerFactory
			.getLogger(SenderFiscalInfoToCentrum.class);

	@EJB
	private OperdayDocumentsExporter operdayDocumentsExporter;

	private static String OD_DOCS_TO_ERP_NGINX_FOLDER = "erpi";
	private static final String CENTRUM_RECEIVER_JNDI_NAME_PROPERTY_NAME = "centrum.erp.docs.receiver.bean.jndi.name";
	private static final String CENTRUM_RECEIVER_INTERVAL = "centrum.erp.docs.receiver.interval.sec";
	private static final String TOPOLOGY_ADDRESS_PATTERN = "(\\d{1,})\\.(\\d{1,})\\.(\\d{1,})\\.(\\d{1,})";
	private static final Pattern TOPOLOGY_PATTERN = Pattern.compile(TOPOLOGY_ADDRESS_PATTERN);

	@EJB
	private RegisterManagerLocal registry;

	@EJB
	private OperDayConfigurationManagerLocal config;

	@Resource
	private UserTransaction userTransaction;

	@PersistenceContext(unitName = "SETv6-Operday")
	private EntityManager em;

	@Resource
	private TimerService timerService;

	// Lazily filled caches: each stays null until a lookup returns non-null, so a missing value is
	// looked up again on every call.
	private String centrumNginxUrl = null;
	private String erpReceiverJndiName = null;
	private String servletName = null;
	private String shopNumber = null;

	// Remote registrator proxy, looked up once and reused; registerFile resets it to null on any
	// exception so the next call looks it up again.
	private RetailMessageListener filesRegistrator = null;

	@PostConstruct
	public void init() {
		// Sending is enabled only when the registry gives an ERPI URL and the JNDI property
		// exists; otherwise no timer is created and handleTimeOut never runs.
		boolean needToSendToCentrum = false;
		URL erpiUrl = registry.getErpiModuleUrl();
		if (erpiUrl != null)
			needToSendToCentrum = true;
		String jndiName = getErpReceiverJndiName();
		if (!needToSendToCentrum || jndiName == null) {
			log.info("It was found that there is no need to send OD-docs to Centrum.");
			return;
		}
		log.info("It is necessary to send OD-docs directly to Centrum...");
		String nginxUrl = getCentrumNginxUrl();
		String servletUrl = getServletName();
		log.debug("nginx: {}; servlet: {}", nginxUrl, servletUrl);

		String shop = getShopNumber();
		log.debug("shop number is: " + shop);

		if (nginxUrl == null || servletUrl == null || shop == null) {
			log.warn("either CENTRUM_NGINX, or CENTRUM_CARDS module was not found in the registry! Or shop number is invalid! So, OD-docs will not be sent to Centrum!");
			return;
		}
		try {
			// Built only to validate the nginx URL; a MalformedURLException skips timer creation.
			new URL(nginxUrl);
			String durationStr = config
					.getPropertyByName(CENTRUM_RECEIVER_INTERVAL);
			// The configured interval is in seconds, with 1 passed as the default, and is
			// converted to milliseconds, e.g. "30" becomes 30000 ms for both the first delay and
			// the period.
			long intervalDuration = ParseMethods.parseLongWithDefValue(
					durationStr, 1L) * 1000L;
			// Non-persistent, so the timer does not outlive the server and is created again by
			// init on each startup.
			TimerConfig tc = new TimerConfig("SenderFiscalInfoToCentrum", false);
			timerService.createIntervalTimer(intervalDuration, intervalDuration, tc);
		} catch (MalformedURLException e) {
			log.error("wrong nginx url in the register! {}", nginxUrl, e);
		}
	}

	@Timeout
	public void handleTimeOut(Timer timer) {
		Collection<ODFilesToRegisterOnERPEntity> failedRegistrations = getFailedRegistrations();
		if (failedRegistrations.size() != 0) {
			log.warn(
					"[{}] failed registrations were found. We are going to try to register those files ONLY this time! No new files will be sent!",
					failedRegistrations.size());
			// Stored registrations are retried in createDate order; the count returned is how many
			// notices were actually removed from the DB.
			int registered = registerFilesOnly(failedRegistrations);
			log.debug("[{}] files out of [{}] were registered successfully!",
					registered, failedRegistrations.size());
			ODFilesToRegisterOnERPEntity sent = sendFiles();
			if (sent != null) {
				log.debug(
						"the following file was sent successfully to the file-server [name: {}, docs-number: {}]. about to register it...",
						sent.getFileName(), sent.getDocumentsAmount());
				// The new file is registered only if every retried notice was registered and
				// removed. Otherwise it is stored as a notice, so files stay queued behind older
				// ones. If removal of the registered notices fails, the count is 0 and the new
				// file is stored too.
				if (registered == failedRegistrations.size()) {
					Long regNumber = registerFile(sent.getFileName(),
							sent.getDocumentsAmount());
					log.debug("File registration complete, and the ID is: {}",
							regNumber);

					if (regNumber == null) {
						log.warn("File was sent successfully but its registration failed! So, about to memorize the event in the DB...");
						persistNoticeToRegisterFile(sent);
					} else
						log.debug("File was sent and the registration was completed successfully!");
				} else
					persistNoticeToRegisterFile(sent);
			} else
				log.debug("either transmission failed, or there was nothing to send. Job is over!");
		} else {
			log.debug("NO failed registrations found... About to try to send and reg files");
			sendAndRegisterFiles();
		}
	}

	// Returns at most the 100 oldest notices, never null; an empty list means nothing is pending.
	private Collection<ODFilesToRegisterOnERPEntity> getFailedRegistrations() {
		List<ODFilesToRegisterOnERPEntity> result = new LinkedList<ODFilesToRegisterOnERPEntity>();
		String queryString = "SELECT o FROM ODFilesToRegisterOnERPEntity o ORDER BY o.createDate";
		Query query = em.createQuery(queryString);
		query.setMaxResults(100);
		List<ODFilesToRegisterOnERPEntity> found = query.getResultList();
		if (found != null)
			result.addAll(found);
		return result;
	}

	// Registers files in the given order and stops at the first failure, so later files wait for
	// the next tick. Notices of registered files are then removed in one transaction. Returns the
	// number removed, or 0 if that transaction fails, in which case all notices remain and will be
	// registered again.
	private int registerFilesOnly(
			Collection<ODFilesToRegisterOnERPEntity> filesToRegister) {
		int result = 0;
		if (filesToRegister == null || filesToRegister.size() == 0)
			return result;
		log.debug("About to register [{}] files on Centrum....",
				filesToRegister.size());
		Collection<ODFilesToRegisterOnERPEntity> successfullyRegistered = new LinkedList<>();
		for (ODFilesToRegisterOnERPEntity fileToRegister : filesToRegister) {
			String fileName = fileToRegister.getFileName();
			int docsCount = fileToRegister.getDocumentsAmount();
			log.debug("registering file: {} ...", fileName);
			Long regNumber = registerFile(fileName, docsCount);
			log.debug("registration complete. The ID-reg number is: {}",
					regNumber);
			if (regNumber == null) {
				log.warn("Registration failed!!! This time...");
				break;
			}
			successfullyRegistered.add(fileToRegister);
		}
		log.debug(
				"[{}] files were registered successfully. About to remove the corresponding TODO-notices from the DB...",
				successfullyRegistered.size());
		if (successfullyRegistered.size() != 0) {
			try {
				this.userTransaction.begin();
				for (ODFilesToRegisterOnERPEntity fileToRegister : successfullyRegistered) {
					// The notices come from a query run outside this transaction, so each is
					// merged into it before removal.
					ODFilesToRegisterOnERPEntity managed = em.merge(fileToRegister);
					em.remove(managed);
					result++;
				}
				this.userTransaction.commit();
				log.debug("TODO-notices were removed successfully!");

			} catch (Throwable t) {
				log.error(
						"An exception was caught while trying to remove the TODO-notices from the DB!",
						t);
				result = 0;
				try {
					this.userTransaction.rollback();
				} catch (Throwable e) {
					log.error("Failed to rollback the TX!!!", e);
				}
			}
		}
		return result;
	}

	// Exports, serializes and uploads pending documents inside one transaction. It commits only
	// after a successful upload, so a failed upload or exception rolls back what the exporter did
	// in that transaction. Returns an unsaved notice describing the uploaded file, or null when
	// the URL is invalid, nothing was exported, the upload failed or an exception occurred.
	private ODFilesToRegisterOnERPEntity sendFiles() {
		Date now = new Date();

		String shop = getShopNumber();

		// The file path is the "erpi" folder, the shop number and a timestamp down to
		// milliseconds, e.g. erpi/12/od_to_erp_docs_of_2024_03_05_14_07_09_123.zip; two sends within
		// the same millisecond would get the same name.
		String fileName = OD_DOCS_TO_ERP_NGINX_FOLDER
				+ "/"
				+ shop
				+ "/"
				+ "od_to_erp_docs_of_"
				+ String.format("%1$tY_%1$tm_%1$td_%1$tH_%1$tM_%1$tS_%1$tL.zip", now);
		URL url;
		ODFilesToRegisterOnERPEntity result;
		String nginxUrl = getCentrumNginxUrl();
		try {
			url = new URL(nginxUrl + "/" + fileName);
			result = null;
		} catch (MalformedURLException mue) {
			log.error(
					"The URL is invalid - so, nothing will be sent! Impossible to send data to : {}",
					nginxUrl + "/" + fileName, mue);
			return null;
		}
		try {
			// Begun before the export so the export and the upload outcome share one commit or
			// rollback.
			this.userTransaction.begin();
			// Each document becomes a serialized TransferObject tagged with its type code; null
			// lists from the catalog are skipped.
			List<TransferObject> outputList = new LinkedList<TransferObject>();
			OperdayDocumentsCatalogVO operdayDocuments = operdayDocumentsExporter
					.getDocumentsForExport();

			if (operdayDocuments.getPurchases() != null)
				for (PurchaseVO purchase : operdayDocuments.getPurchases()) {
					outputList.add(new TransferObject(Utils.serialize(purchase),
							DataTypesEnum.PURCHASE_TYPE.code));
				}

			if (operdayDocuments.getzReports() != null)
				for (ZReportVO zReport : operdayDocuments.getzReports()) {
					outputList
							.add(new TransferObject(Utils.serialize(zReport),
									DataTypesEnum.REPORT_TYPE.code));
				}

			if (operdayDocuments.getWithdrawals() != null)
				for (WithdrawalVO vo : operdayDocuments.getWithdrawals()) {
					outputList.add(new TransferObject(Utils.serialize(vo),
							DataTypesEnum.WITHDRAWAL_TYPE.code));
				}

			if (operdayDocuments.getIntroductions() != null)
				for (IntroductionVO vo : operdayDocuments.getIntroductions()) {
					outputList.add(new TransferObject(Utils.serialize(vo),
							DataTypesEnum.INTRODUCTION_TYPE.code));
				}

			log.debug("About to send [{}, file-name: {}] docs to Centrum...",
					outputList.size(), fileName);
			// With no documents nothing is uploaded; the transaction is committed and result stays
			// null.
			if (outputList.size() > 0) {
				TransferObjectsManager transferManager = TransferObjectsManagerFactory
						.createHttpTransferObjectsManager(url);
				boolean sendStatus = transferManager.sendData(outputList);
				log.debug(
						"data was sent to file-server. sent status is: {}",
						sendStatus);
				if (sendStatus) {
					log.debug("Transmission was successfull. commiting...");
					this.userTransaction.commit();
					result = new ODFilesToRegisterOnERPEntity();
					result.setCreateDate(now);
					// Records the number of transfer objects sent, which registerFile later passes
					// to the registrator.
					result.setDocumentsAmount(outputList.size());
					result.setFileName(fileName);
				} else {
					log.warn("rolling back the TX 'cause the transmittion failed!");
					this.userTransaction.rollback();
				}
			} else {
				log.debug("Nothing to send. Job is over!");
				this.userTransaction.commit();
			}
		} catch (Throwable t) {
			log.error("TX will be scheduled for roll-back. cause: exception!",
					t);
			try {
				this.userTransaction.rollback();
			} catch (Throwable e) {
				log.error("roll-back throws exception as welll!!!!");
			}
		}
		return result;
	}

	// Stores a notice in its own transaction so a later tick retries its registration. An
	// exception here is logged and rolled back, and the notice is not stored.
	private void persistNoticeToRegisterFile(ODFilesToRegisterOnERPEntity notice) {
		log.debug("Persisting the event: [file: {}, docs-count: {}, date: {}]",
				notice, notice.getDocumentsAmount(),
				String.format("%tD %<tT", notice.getCreateDate()));
		try {
			this.userTransaction.begin();
			em.merge(notice);
			this.userTransaction.commit();
			log.debug("The event was persisted successfullyyy!!!");
		} catch (Throwable t) {
			log.error("TX will be scheduled for roll-back. cause: exception!",
					t);
			try {
				this.userTransaction.rollback();
			} catch (Throwable e) {
				log.error("roll-back throws exception as welll!!!!");
			}
		}
	}

	// Upload and immediate registration, used when no older notices are pending; a failed
	// registration is stored as a notice.
	private void sendAndRegisterFiles() {
		ODFilesToRegisterOnERPEntity sent = sendFiles();
		if (sent != null) {
			log.debug(
					"the following file was sent successfully to the file-server [name: {}, docs-number: {}]. about to register it...",
					sent.getFileName(), sent.getDocumentsAmount());
			Long regNumber = registerFile(sent.getFileName(),
					sent.getDocumentsAmount());
			log.debug("File registration complete, and the ID is: {}",
					regNumber);

			if (regNumber == null) {
				log.warn("File was sent successfully but its registration failed! So, about to memorize the event in the DB...");
				persistNoticeToRegisterFile(sent);
			} else
				log.debug("File was sent and the registration was completed successfully!");
		} else
			log.debug("either transmission failed, or there was nothing to send. Job is over!");
	}

	// Returns the registration number from the remote listener, or null on failure. The proxy is
	// found on first use through an HttpClient pointed at the centrum_cards URL with the
	// configured JNDI name. Any Throwable yields null and drops the cached proxy.
	private Long registerFile(String fileName, int docsCount) {
		Long result = null;
		try {
			if (filesRegistrator == null) {
				String jndiName = getErpReceiverJndiName();
				String servletUrl = getServletName();
				log.info(
						"it is necessary to look-up the files registrator for the first time... servlet: {}, jndi-name: {}",
						servletUrl, jndiName);
				HttpClient httpClient = new HttpClient();
				httpClient.setUrl(servletUrl);
				filesRegistrator = httpClient.find(RetailMessageListener.class, jndiName);
			}
			if (filesRegistrator != null) {
				// A shop string that does not parse as an int is sent as 0; a null shop string
				// also throws NumberFormatException and ends up as 0.
				int shopNum = 0;
				String shop = getShopNumber();
				try {
					shopNum = Integer.valueOf(shop);
				} catch (NumberFormatException nfe) {
					log.warn(
							"failed to infer the shop number as Int from number as string [{}]. So, 0 (zero) will be used instead!",
							shop);
				}
				result = filesRegistrator.registerOperdayDocuments(fileName,
						shopNum, docsCount);
			} else
				log.warn("failed to look-up the files registrator! The registration failed!");
		} catch (Throwable t) {
			log.warn("Something went wrong! maybe, the Centrum is offline? Anyway, the registration failed!");
			filesRegistrator = null;
		}
		return result;
	}

	// Trimmed value of the receiver JNDI property, cached once non-null.
	private String getErpReceiverJndiName() {
		if (erpReceiverJndiName == null) {
			String value = config
					.getPropertyByName(CENTRUM_RECEIVER_JNDI_NAME_PROPERTY_NAME);
			if (value != null)
				erpReceiverJndiName = value.trim();
		}
		return erpReceiverJndiName;
	}

	// The centrum_nginx module URL from the registry, trimmed and cached; upload URLs are built as
	// this base plus "/" plus the file path.
	private String getCentrumNginxUrl() {
		if (centrumNginxUrl == null) {
			centrumNginxUrl = registry
					.getModuleURLBySubscriberAndProtocol("centrum_nginx",
							"operday", "http", "1.0.0.0");
			if (centrumNginxUrl != null)
				centrumNginxUrl = centrumNginxUrl.trim();
		}
		return centrumNginxUrl;
	}

	// The centrum_cards module URL, used as the HttpClient address for the registrator lookup.
	private String getServletName() {
		if (servletName == null) {
			servletName = registry.getModuleURLBySubscriberAndProtocol(
					"centrum_cards", "operday", "http", "1.0.0.0");
			if (servletName != null) {
				servletName = servletName.trim();
			}
		}
		return servletName;
	}

	// Derived from the server's physical address; stays null when the address is absent or does
	// not match the four-number pattern, and init then creates no timer.
	private String getShopNumber() {
		if (shopNumber == null) {
			String value = registry.getServerPhysicalAdress();
			if (value != null) {
				Matcher m = TOPOLOGY_PATTERN.matcher(value);
				if (m.matches()) {
					shopNumber = m.group(3);
				}
			}
		}
		return shopNumber;
	}
}
