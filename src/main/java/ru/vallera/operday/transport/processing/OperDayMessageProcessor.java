/*
 * Imports inbound document files on a repeating timer started when the application starts. Each
 * tick first purges old inbound files and their records, then reads a limited batch of records in
 * the new-file state. For each record it opens the file at the configured storage URL plus the
 * record's path, hands every transfer object to the document manager, and stores the result
 * through the util bean. A SHUTDOWN from the document manager stops the batch before that record's
 * status is changed. The storage URL is cached in a field on first successful lookup and shared by
 * all later calls.
 */
package ru.vallera.operday.transport.processing;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.operday.configuration.OperDayConfigurationManagerLocal;
import ru.vallera.operday.entity.ODInboundFileEntity;
import ru.vallera.operday.entity.ODNotProcessedInboundFileEntity;
import ru.vallera.operday.process.documents.DocumentManagerLocal;
import ru.vallera.operday.process.util.ODUtilBeanLocal;
import ru.vallera.operday.transport.sending.erpi.ParseMethods;
import ru.vallera.transport.TransferObject;
import ru.vallera.transport.TransferObjectsManager;
import ru.vallera.transport.TransferObjectsManagerFactory;

@Startup
@Singleton(name = "SET/OperDayMessageProcessor")
@ConcurrencyManagement(value = ConcurrencyManagementType.BEAN)
@DependsOn("SET/OperDayConfigurationManager")
public class OperDayMessageProcessor implements OperDayMessageProcessorLocal {

	private static final Logger log = LoggerFactory.getLogger(OperDayMessageProcessor.class);

	/**
	 * Marks the timers this bean creates.
	 */
	private static final Serializable TIMER_INFO = OperDayMessageProcessor.class.getName() + "#TIMER";
	
	/**
	 * Configuration keys: base URL prepended to file paths, retention hours (default 72), whether
	 * unprocessed files are purged (default false), batch size (default 25) and timer period in
	 * seconds (default 15).
	 */
	private static final String DOCUMENTS_FILES_ACCESS_URL_PROPERTY = "documents.files.access.url";
	private static final String DOCUMENTS_FILES_LIVE_HOURS_COUNT = "documents.files.live.hours.count";
	private static final String DOCUMENTS_FILES_DELETE_NOT_PROCESSED= "documents.files.delete.not.processed";
	private static final String DOCUMENTS_FILES_DOWNLOAD_AT_ONCE_COUNT = "documents.files.download.at.once.count";
	private static final String DOCUMENTS_FILES_CHECK_TIMEOUT_SEC = "documents.files.check.timeout.sec";
	@PersistenceContext(unitName = "SETv6-Operday")
	private EntityManager em;
	
	@Resource
	private TimerService timerService;

	@EJB
	private DocumentManagerLocal docManager;
	
	@EJB
	private OperDayConfigurationManagerLocal configurationManager;
	
	@EJB
	private ODUtilBeanLocal utilBean;
	
	/**
	 * Loaded lazily by preparePath and kept once non-empty, so a later change of the property is
	 * not seen by this bean.
	 */
	private String documentsFileStorageURL;
	
	@PostConstruct
	public void init() {
		// A non-persistent timer is not kept across restarts; init creates it again at each
		// startup.
		TimerConfig tc = new TimerConfig(TIMER_INFO, false);
		// Seconds to milliseconds: the default 15 gives 15000 ms, used both as first delay and as
		// period.
		long intervalDuration = ParseMethods.parseIntWithDefValue(configurationManager.getPropertyByName(DOCUMENTS_FILES_CHECK_TIMEOUT_SEC),15)*1000L;
		timerService.createIntervalTimer(intervalDuration, intervalDuration, tc);
	}
	
	/**
	 * OK and ERROR are written to the record's status; SHUTDOWN only ends the batch.
	 */
	public enum Status {
		OK,
		ERROR,
		SHUTDOWN
	}
	
	@Timeout
	public void handleTimeout(Timer timer) {
		try {
			// The purge runs on every tick, before the check for new records.
			removeOldInputFiles();
			List<ODInboundFileEntity> newMessages = getReceivedMessages();
			if (newMessages.isEmpty()) {
				return;
			}
			Long t = System.currentTimeMillis();
			log.debug("[OperDay] Start processing new documents inbound messages. Count: {}", newMessages.size());
			for (ODInboundFileEntity message : newMessages) {
				Status status = processMessage(message); 
				// Leaving the loop before changeMessageStatus keeps this record in the new-file
				// state, so it is read again on a later tick.
				if (Status.SHUTDOWN.equals(status)) {
					break;
				}
				utilBean.changeMessageStatus(message, status);
			}
			log.debug("[OperDay] New inbound messages processed in {} ms", System.currentTimeMillis() - t);
		} catch (Exception e) {
			log.error("Could not receive messages from cash. " + e.getMessage(), e);
			throw new EJBException(e);
		}
	}
	
	protected List<ODInboundFileEntity> getReceivedMessages() {
		// At most this many records per tick, 25 unless configured.
		int maxFilesCount = ParseMethods.parseIntWithDefValue(configurationManager.getPropertyByName(DOCUMENTS_FILES_DOWNLOAD_AT_ONCE_COUNT),25);
		Query query = em.createNamedQuery("get-received-messages");
		query.setParameter("status", ODInboundFileEntity.InboundFileStatus.NEW_FILE.getCode());		
		query.setMaxResults(maxFilesCount);
		return query.getResultList();
	}
	
	private Status processMessage(ODInboundFileEntity message) {
		long stopWatch = System.currentTimeMillis();
		if (log.isTraceEnabled()) {
			log.trace("entering processMessage(ODInboundFileEntity). The argument is: message [ID: {}, shop #{}, cash #{}, file path: {}, documents count: {}]", message.getId(), message.getShopNumber(), message.getCashNumber(), message.getFilePath(), message.getDocsCount());
		}

		Status result;
		try {
			// preparePath gives null when no storage URL is configured; if the factory then
			// returns null, the exception below turns into an ERROR status.
			TransferObjectsManager transferObjectsManager = TransferObjectsManagerFactory.createTransferObjectsManager(preparePath(message.getFilePath()));
			if (transferObjectsManager == null){
				throw new Exception("Error creation transferObjectsManager, may be something bad in url " + preparePath(message.getFilePath()));
			}

			// Objects are handed over in order; when a later one throws, the earlier ones stay
			// processed while the whole file is marked ERROR.
			for (TransferObject object : transferObjectsManager.readData()) {
				log.debug("[OperDay] Start processed document : {}", message.getFilePath());
				long now = System.currentTimeMillis();
				DocumentManagerLocal.DocumentProcessingStatus status = docManager.processDocument(object);
				if (DocumentManagerLocal.DocumentProcessingStatus.SHUTDOWN.equals(status)) {
					// Returns straight away, without the trace line below.
					return Status.SHUTDOWN;
				}
				log.debug("[OperDay] Document processed in: {} ms", (System.currentTimeMillis() - now));
			}
			result = Status.OK;
		} catch (Exception e) {
			log.error("Error while processing new purchase. From file : {}", message.getFilePath());
			log.error("Error while processing new purchase.", e);
			result = Status.ERROR;
		}
		log.trace("leaving processMessage(ODInboundFileEntity). The result is: {}; it took {} [ms] to process the request", result, (System.currentTimeMillis() - stopWatch));
		return result;
	}
	
	private String preparePath(String path) {
		// Retries the configuration lookup on every call until a non-empty value is found.
		if (null == documentsFileStorageURL || documentsFileStorageURL.isEmpty()) {
			documentsFileStorageURL = configurationManager.getPropertyByName(DOCUMENTS_FILES_ACCESS_URL_PROPERTY);
		}
		if (null != documentsFileStorageURL && !documentsFileStorageURL.isEmpty()) {
			// Plain concatenation with no separator added: base "/data/in/" and path "7/a.xml"
			// give "/data/in/7/a.xml".
			return documentsFileStorageURL + path;
		}
		log.error("[OperDay] {} property is empty, couldn't start documents files download.", DOCUMENTS_FILES_ACCESS_URL_PROPERTY);
		return null;
	}

	/** 
	 * Удаляет старые xml-документы из входящей директории. Если флаг documents.files.delete.not.processed = true, то удаляет и необработанные документы, 
	 * иначе необработанные файлы сохраняются.
	 * <br>Время удаления обработанного файла зависит от значения параметра documents.files.live.hours.count.
	 */
	@Override
	public void removeOldInputFiles() {
		boolean deleteNotProcessed = ParseMethods.parseBooleanWithDefValue(configurationManager.getPropertyByName(DOCUMENTS_FILES_DELETE_NOT_PROCESSED),false);
		int hours = ParseMethods.parseIntWithDefValue(configurationManager.getPropertyByName(DOCUMENTS_FILES_LIVE_HOURS_COUNT),72);
		// Long arithmetic from the first factor: 72 hours gives 72*3600000 = 259200000 ms.
		long intervalDuration = hours*60L*60*1000;
		
		Query query = em.createNamedQuery("get-not-processed-inbound-files");
		// Read even when unprocessed files are kept, because the second loop uses this list to
		// spare their files.
		List<ODNotProcessedInboundFileEntity> notProcessedEntries = query.getResultList();
		for (ODNotProcessedInboundFileEntity inboundFileEntity : notProcessedEntries) {
			if(deleteNotProcessed){
				String url = inboundFileEntity.getFilePath();
				try {
					// An entry with an empty path is removed from the database without any file
					// deletion.
					if (StringUtils.isNotEmpty(url)) {
						url = preparePath(url);
						TransferObjectsManager transferManager = TransferObjectsManagerFactory.createTransferObjectsManager(url);
						if (transferManager == null){
							throw new IOException("[Operday] Error creation TransferObjectsManager, something bad in url " + url);
						}
						transferManager.delete();
					}
					// Reached only after the file was deleted; an IOException skips this and keeps
					// the record for a later purge.
					em.remove(inboundFileEntity);
				} catch (IOException e) {
					if (log.isWarnEnabled()) {
						log.warn(String.format("[Operday] Can't delete file by url %s for NotProcessedDocumentInboundEntry with id = %d", url, inboundFileEntity.getId()));
					}
				}
				if(log.isDebugEnabled()){
					log.debug(String.format("[Operday] NotProcessedDocumentInboundEntry with id=%d deleted successfully.", inboundFileEntity.getId()));
				}
			}
		}

		query = em.createNamedQuery("get-old-document-inbound-files");
		// Only records in the processed state whose date is older than now minus the retention
		// interval are selected.
		query.setParameter("startDate", new Date(System.currentTimeMillis() - intervalDuration));
		query.setParameter("status", ODInboundFileEntity.InboundFileStatus.FILE_TRANSACTION_OK.getCode());
		List<ODInboundFileEntity> inboundFileEntries = query.getResultList();
		
		for (ODInboundFileEntity fileRecord : inboundFileEntries) {
			String url = fileRecord.getFilePath();
			try {
				boolean isNotProcessed = false;
				if (!deleteNotProcessed) { //если удалять необработанные не надо, но они могут быть в списке сделанных записей ODNotProcessedInboundFileEntity,
										   //то удалять их тоже не надо.
					for (ODNotProcessedInboundFileEntity notProcessedEntry : notProcessedEntries) {
						// Paths are compared ignoring case; on a match the file is kept, yet the
						// record itself is still removed below.
						if (StringUtils.isNotBlank(notProcessedEntry.getFilePath()) &&
								notProcessedEntry.getFilePath().equalsIgnoreCase(fileRecord.getFilePath())) {
							isNotProcessed = true;
						}
					}
				}
				if (StringUtils.isNotEmpty(url) && !isNotProcessed) {
					url = preparePath(url);
					TransferObjectsManager transferManager = TransferObjectsManagerFactory.createTransferObjectsManager(url);
					if (transferManager == null){
						throw new IOException("[Operday] Error creation TransferObjectsManager, something bad in url " + url);
					}
					transferManager.delete();
				}
				// Skipped on IOException, so a record whose file could not be deleted is tried
				// again on the next tick.
				em.remove(fileRecord);
			} catch (IOException e) {
				if (log.isWarnEnabled()) {
					log.warn(String.format("[Operday] Can't delete file by url %s for DocumentInboundEntry with id = %d. Entry retained, may be in the next time", url, fileRecord.getId()));
				}
			}
			if(log.isDebugEnabled()){
				log.debug(String.format("[Operday] DocumentInboundEntry with id=%d deleted successfully.", fileRecord.getId()));
			}
		}
	}	
}
