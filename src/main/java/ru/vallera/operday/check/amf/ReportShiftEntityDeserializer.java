/*
 * Turns an AMF shift-report object into an ODReportShiftEntity, checks that such an object carries
 * its required fields, and loads serialized TransferObjects from a URL. process copies scalar
 * fields one by one through AmfUtils and builds payment-type children only for Z reports. It then
 * passes the filled entity and its source object to EntityDeserializer.extractShiftAndSession.
 * readNewFile either reads the URL as one object stream, or downloads a zip to a temp file and
 * reads each entry, with DocumentsObjectInputStream limiting which classes may be deserialized.
 */
package ru.vallera.operday.check.amf;

import flex.messaging.io.ArrayCollection;
import flex.messaging.io.amf.ASObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.commons.amf.io.AmfUtils;
import ru.vallera.operday.check.ODReportPaymentTypeEntity;
import ru.vallera.operday.check.ODReportShiftEntity;
import ru.vallera.transport.DataTypesEnum;
import ru.vallera.transport.TransferObject;

public class ReportShiftEntityDeserializer {

	private static final Logger log = LoggerFactory.getLogger(ReportShiftEntityDeserializer.class);
	
	/**
	 * Every name listed here must map to a non-null value for validate to return true; with this
	 * single entry, an object lacking "number" fails.
	 */
	private static String[] requiredFields = new String[]{
		"number"
	};
	
	/**
	 * Each inner array is a group in which at least one name must be non-null; the only group here
	 * repeats the "number" check.
	 */
	private static String[][] requiredFieldGroups = new String[][]{
		{"number"}
	};
	
	/**
	 * Performs no presence check of its own; validate is the separate step that requires "number".
	 */
	public static ODReportShiftEntity process(ASObject asObject) {
		ODReportShiftEntity reportShift = new ODReportShiftEntity();

		reportShift.setSumCashPurchase( AmfUtils.getLong(asObject, "sumCashPurchase") );
		reportShift.setSumCashlessPurchase( AmfUtils.getLong(asObject, "sumCashlessPurchase") );
		reportShift.setSumCashReturn( AmfUtils.getLong(asObject, "sumCashReturn") );
		reportShift.setSumCashlessReturn( AmfUtils.getLong(asObject, "sumCashlessReturn") );
		// The AMF key "sumDiscount" feeds the cash discount, and "sumDiscountReturn" further down
		// feeds the cash return discount, so these keys differ from the setter names.
		reportShift.setSumCashDiscount( AmfUtils.getLong(asObject, "sumDiscount") );
		reportShift.setSumCashlessDiscount( AmfUtils.getLong(asObject, "sumCashlessDiscount") );
		reportShift.setSumCashBegin( AmfUtils.getLong(asObject, "sumCashBegin") );
		reportShift.setSumCashEnd( AmfUtils.getLong(asObject, "sumCashEnd") );

		reportShift.setCounterCashPurchase( AmfUtils.getLong(asObject, "counterCashPurchase") );
		reportShift.setCounterCashlessPurchase( AmfUtils.getLong(asObject, "counterCashlessPurchase") );
		reportShift.setCounterCashReturn( AmfUtils.getLong(asObject, "counterCashReturn") );
		reportShift.setCounterCashlessReturn( AmfUtils.getLong(asObject, "counterCashlessReturn") );
		reportShift.setReturnDiscountCashPay( AmfUtils.getLong(asObject, "sumDiscountReturn") );
		reportShift.setReturnDiscountCashlessPay( AmfUtils.getLong(asObject, "returnDiscountCashlessPay") );
		reportShift.setCountCashPurchase( AmfUtils.getLong(asObject, "countCashPurchase") );
		reportShift.setCountCashlessPurchase( AmfUtils.getLong(asObject, "countCashlessPurchase") );
		reportShift.setCountCashReturn( AmfUtils.getLong(asObject, "countCashReturn") );
		reportShift.setCountCashlessReturn( AmfUtils.getLong(asObject, "countCashlessReturn") );
		reportShift.setCountPurchase( AmfUtils.getLong(asObject, "countPurchase") );
		reportShift.setCountReturn( AmfUtils.getLong(asObject, "countReturn") );
		reportShift.setNumFirst( AmfUtils.getLong(asObject, "numFirst") );
		reportShift.setNumLast( AmfUtils.getLong(asObject, "numLast") );

		reportShift.setSumPurchase( AmfUtils.getLong(asObject, "sumPurchase") );
		reportShift.setSumReturn( AmfUtils.getLong(asObject, "sumReturn") );

		reportShift.setSumCashIn( AmfUtils.getLong(asObject, "sumCashIn") );
		reportShift.setSumCashOut( AmfUtils.getLong(asObject, "sumCashOut") );
		reportShift.setCountCashIn( AmfUtils.getLong(asObject, "countCashIn") );
		reportShift.setCountCashOut( AmfUtils.getLong(asObject, "countCashOut") );
		
		// Read before the payment-type block, because only a true reportZ lets that block run; for
		// other reports setPaymentsTypes is never called.
		reportShift.setReportZ( AmfUtils.getBool(asObject, "reportZ") );
		
		reportShift.setSumPurchaseFiscal( AmfUtils.getLong(asObject, "sumPurchaseFiscal") );
		reportShift.setSumReturnFiscal( AmfUtils.getLong(asObject, "sumReturnFiscal") );
		reportShift.setCountPurchaseCancel( AmfUtils.getLong(asObject, "countPurchaseCancel") );
		reportShift.setSumPurchaseCancel( AmfUtils.getLong(asObject, "sumPurchaseCancel") );
		
		reportShift.setNumber( AmfUtils.getLong(asObject, "number") );
		reportShift.setDateCreate( AmfUtils.getDate(asObject, "dateCreate") );
		reportShift.setDateCommit( AmfUtils.getDate(asObject, "dateCommit") );
		reportShift.setFiscalDocNum( AmfUtils.getString(asObject, "fiscalDocNum") );
		reportShift.setId( AmfUtils.getLong(asObject, "id") );
		
		reportShift.setIncresentTotalStart( AmfUtils.getLong(asObject, "incresentTotalStart") );
		reportShift.setIncresentTotalFinish( AmfUtils.getLong(asObject, "incresentTotalFinish") );
		reportShift.setIncresentTotalReturnStart( AmfUtils.getLong(asObject, "incresentTotalReturnStart") );
		reportShift.setIncresentTotalReturnFinish( AmfUtils.getLong(asObject, "incresentTotalReturnFinish") );
		
		// deserialize payments types for closing shift report
		if ( reportShift.getReportZ() ) {
			// Any Throwable here, such as a ClassCastException when an element is not an ASObject,
			// is logged and swallowed. process still returns the entity, but setPaymentsTypes has
			// then not been called.
			try {
				ArrayCollection paymentsTypesList = (ArrayCollection) asObject.get("paymentsTypesList"); 
				Set<ODReportPaymentTypeEntity> paymentsTypes = new HashSet<ODReportPaymentTypeEntity>();  
				
				// A missing list still puts an empty set on the entity, with only a warning
				// logged.
				if (paymentsTypesList != null) {
					
					for (Object o : paymentsTypesList) {					
						ASObject paymentTypeAsObject = (ASObject) o;
						// Operation type and payment type sit in the nested
						// chReportsshiftPaymentsPK object, while PSumm is read from the element
						// itself.
						ASObject pk = (ASObject) paymentTypeAsObject.get("chReportsshiftPaymentsPK");
				
						ODReportPaymentTypeEntity paymentType = new ODReportPaymentTypeEntity();
						paymentType.setOperationType(AmfUtils.getString(pk, "operationType"));
						paymentType.setPSumm(AmfUtils.getDouble(paymentTypeAsObject, "PSumm"));
						paymentType.setPaymentType(AmfUtils.getString(pk, "paymentType"));
						// Each child points back to its parent report, so the relation is set from
						// both sides once the set is attached below.
						paymentType.setReportShift(reportShift);
						paymentsTypes.add(paymentType);
						log.info("Added payment type: " + paymentType.getOperationType() + paymentType.getpSumm());
					}
				} else {
					log.warn("paymentsTypesList is null");
				}
				
				reportShift.setPaymentsTypes(paymentsTypes);
			} catch (Throwable t) {
				log.error("cannot deserialize payment types for reportShift " + reportShift);
				log.error(t.getMessage());
			}
		}
		
		
		EntityDeserializer.extractShiftAndSession(reportShift, asObject);
		
		return reportShift;
	}
	

	public static boolean validate(ASObject asObject) {
		// A null type skips the data-type check and leaves only the field checks.
		return validate(asObject, null);
	}
	

	public static boolean validate(ASObject asObject, Integer type) {
		// A given type must equal the cashier data-type code; any other code returns false before
		// any field is examined.
		if (type != null && type != DataTypesEnum.CASHIER_DATA_TYPE.code) {
			return false;
		}
		
		// Example: {number: 7} passes both loops and returns true, while {id: 7} already fails in
		// this first loop.
		for (String field : requiredFields) {
			if (asObject.get(field) == null) {
				return false;
			}
		}
		
		for (String[] requiredGroup : requiredFieldGroups) {
			boolean hasOne = false;
			for (String groupField : requiredGroup) {
				if (asObject.get(groupField) != null) {
					hasOne = true;
				}
			}
			if (!hasOne) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Считывает новый формат.
	 * 
	 * @param filePath путь к файлу
	 * @return лист {@link TransferObject}
	 */
	public static List<TransferObject> readNewFile(String filePath) throws IOException {
		// A null, empty or whitespace-only path gives an immutable empty list without opening
		// anything.
		if (StringUtils.isBlank(filePath)) {
			return Collections.emptyList();
		}
		List<TransferObject> documents = new ArrayList<TransferObject>();
		long time = System.currentTimeMillis();
		InputStream inputStream = null;
		ObjectInputStream objectInputStream = null;
		OutputStream out = null;
		File zip = null;
		ZipFile zipFile = null;
		try {
			Object object = null;
			// The path must be a URL with a scheme such as file: or http:. A malformed one throws
			// MalformedURLException, which is an IOException and is rethrown by the catch below.
			URL url = new URL(filePath);
			// Only a path whose text ends in "zip" takes the archive branch; the content is not
			// inspected.
			if (filePath.endsWith("zip")) {
				inputStream = new BufferedInputStream(url.openStream(), 1024);
				// The archive is copied to a uniquely named temp file because ZipFile opens a
				// local file, and the finally block deletes that file.
				zip = File.createTempFile(String.format("documents_zip_%s", UUID.randomUUID().toString()), ".zip");
				out = new BufferedOutputStream(new FileOutputStream(zip));
				copyInputStream(inputStream, out);
				// The temp file must be fully flushed and closed before ZipFile opens it and reads
				// its central directory.
				out.close();
				zipFile = new ZipFile(zip);
				Enumeration<? extends ZipEntry> entries = zipFile.entries();
				while (entries.hasMoreElements()) {
					ZipEntry zipEntry = entries.nextElement();
					long size = zipEntry.getSize();
					// getSize is 0 for empty entries such as directories and -1 when the size is
					// unknown; both kinds are skipped.
					if (size > 0) {
						System.out.println("[OperDay] Zip entry: {} size: {}" + zipEntry.getName() + size);
						// Each entry is read as a separate object stream, so an entry must begin
						// with its own stream header.
						objectInputStream = new DocumentsObjectInputStream(new BufferedInputStream(zipFile.getInputStream(zipEntry)));
						try {
							// reads until the end of the stream
							while (true) {
								object = objectInputStream.readObject();
								System.out.println("Object read from file. Object class: {} " + object.getClass().getCanonicalName());
								// Objects that are not TransferObject are read and then discarded,
								// so they never reach the result.
								if (object instanceof TransferObject) {
									documents.add((TransferObject) object);
								}
							}
						} catch (EOFException ignored) {
						}
						objectInputStream.close();
					}
				}
			} else {
				inputStream = url.openStream();
				// Without the zip branch, the URL stream itself is read as one object stream.
				objectInputStream = new DocumentsObjectInputStream(new BufferedInputStream(inputStream));
				try {
					// reads until the end of the stream
					while (true) {
						object = objectInputStream.readObject();
						System.out.println("Object read from file. Object class: {}" + object.getClass().getCanonicalName());
						if (object instanceof TransferObject) {
							documents.add((TransferObject) object);
						}
					}
				} catch (EOFException ignored) {
				}
			}
		} catch (ClassNotFoundException e) {
			System.out.println("Couldn't read objects from file." + e);
			// ClassNotFoundException is wrapped so callers see only IOException. An
			// InvalidClassException from DocumentsObjectInputStream is already an IOException and
			// is rethrown below, so one rejected class fails the whole read and no partial list is
			// returned.
			throw new IOException(e);
		} catch (IOException e) {
			System.out.println("Couldn't read objects from file." + e);
			throw e;
		} finally {
			// Each close is attempted separately, so one failure stops neither the others nor the
			// temp-file delete; close errors are only printed.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				System.out.println("Couldn't close input stream." + e);
			}
			try {
				if (objectInputStream != null) {
					objectInputStream.close();
				}
			} catch (IOException e) {
				System.out.println("Couldn't close object input stream." + e);
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					System.out.println("Couldn't close output stream." + e);
				}
			}
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					System.out.println("Couldn't close zip file." + e);
				}
			}
			if (zip != null) {
				zip.delete();
			}
		}
		// The reported time is measured from the start of the call, so it covers download, copy
		// and deserialization.
		System.out.println("Total documents count in file: {} (file path: {}, total download time: {} ms) "
				+ Arrays.asList(documents.size(), filePath, System.currentTimeMillis() - time));
		return documents;
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns -1, then closes both streams.
	 */
	private static void copyInputStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int len = in.read(buffer);
		while (len >= 0) {
			out.write(buffer, 0, len);
			len = in.read(buffer);
		}
		in.close();
		out.close();
	}

	/**
	 * Reads only what a documents file holds: {@link TransferObject}s with their payloads, values
	 * of java.lang, java.util and java.math, and arrays of these or of primitives.
	 */
	private static class DocumentsObjectInputStream extends ObjectInputStream {

		DocumentsObjectInputStream(InputStream in) throws IOException {
			super(in);
		}

		/**
		 * The class is resolved normally and then checked. Array types are unwrapped to their
		 * element type, so String[][] is judged as String and int[] as int.
		 */
		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			Class<?> resolved = super.resolveClass(desc);
			Class<?> type = resolved;
			while (type.isArray()) {
				type = type.getComponentType();
			}
			// Allowed are primitives, TransferObject itself (a subclass is not equal to it), and
			// names with exactly one segment after java.lang, java.util or java.math. So
			// java.util.ArrayList passes and java.util.concurrent.ConcurrentHashMap does not.
			if (type.isPrimitive() || type == TransferObject.class || type.getName().matches("java\\.(lang|util|math)\\.[^.]+")) {
				return resolved;
			}
			// Rejection throws InvalidClassException, which ends readObject and, through
			// readNewFile, the whole file read.
			throw new InvalidClassException(desc.getName(), "not a class of a documents file");
		}
	}
}
