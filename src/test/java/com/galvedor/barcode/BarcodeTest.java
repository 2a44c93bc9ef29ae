package com.galvedor.barcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import com.galvedor.NotFoundException;
import com.galvedor.urn.NIDException;
import com.galvedor.urn.NSSException;
import com.galvedor.urn.URN;
import com.galvedor.urn.URNException;
import com.galvedor.urn.URNFactory;
import com.galvedor.urn.UnknownNIDException;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Barcodes: a barcode of each {@link BarcodeType}, written by {@link BarcodeBuilder} with content the type
 * accepts, is read back by {@link BarcodeReader}, and so is the barcode of its URN once {@link URNFactory} has parsed
 * it through {@link BarcodeURNFactory}; the encoding hints of the types keep their values through the URN. Content a
 * type refuses is not written.
 */
class BarcodeTest {

	/** Text with characters that must be percent-encoded in the URN (':' separates the NSS parts). */
	private static final String TEXT = "IIZI: 42% sure/é";

	@BeforeAll
	static void registerBarcodeProvider() {
		BarcodeURNFactory.initialize(URNFactory.getInstance());
	}

	@Test
	void qrCodeFileIsReadBackToSameText(@TempDir File dir) throws IOException {
		File png = BarcodeType.QR_CODE.createBuilder().text(TEXT).size(200).toFile(new File(dir, "qr.png"));

		BarcodeData data = BarcodeReader.readBarcode(png);

		assertEquals(TEXT, data.getText());
		assertEquals(BarcodeType.QR_CODE, data.getType());
	}

	/** Content that each type accepts (the check digits of EAN and UPC included), as it is read back */
	private static final Map<BarcodeType, String> CONTENT = Map.ofEntries(Map.entry(BarcodeType.AZTEC, "IIZI Aztec"),
			Map.entry(BarcodeType.CODABAR, "40156"), Map.entry(BarcodeType.CODE_39, "IIZI-39"),
			Map.entry(BarcodeType.CODE_93, "IIZI-93"), Map.entry(BarcodeType.CODE_128, "Iizi-128"),
			Map.entry(BarcodeType.DATA_MATRIX, "IIZI matrix"), Map.entry(BarcodeType.EAN_8, "96385074"),
			Map.entry(BarcodeType.EAN_13, "4006381333931"), Map.entry(BarcodeType.ITF, "1234567890"),
			Map.entry(BarcodeType.PDF_417, "IIZI PDF 417"), Map.entry(BarcodeType.QR_CODE, TEXT),
			Map.entry(BarcodeType.UPC_A, "036000291452"), Map.entry(BarcodeType.UPC_E, "01234565"));

	@Test
	void eachTypeIsReadBackFromItsImageAndFromItsUrn() throws Exception {
		for (BarcodeType type : BarcodeType.values()) {
			String content = CONTENT.get(type);
			BarcodeBuilder builder = type.createBuilder().text(content).size(type.isTwoDimensional ? 200 : 400, 100);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			builder.toOutputStream(png);

			BarcodeData data = BarcodeReader.readBarcode(new ByteArrayInputStream(png.toByteArray()));
			assertEquals(content, data.getText(), type.name());
			assertEquals(type, data.getType());

			BarcodeURN urn = assertInstanceOf(BarcodeURN.class, URNFactory.getInstance().from(builder.asURNString()));
			assertEquals(builder.asURN(), urn);
			assertEquals(content, BarcodeReader.readBarcode(urn.createBuilder().asBufferedImage()).getText(), type.name());
		}
	}

	@Test
	void hintsOfTheTypesKeepTheirValuesThroughTheUrn() throws URNException {
		BarcodeBuilder[] builders = {
				BarcodeType.PDF_417.createBuilder().text("IIZI").errorCorrection(3).compaction(Compaction.TEXT)
						.dimensions(2, 10, 3, 30).margin(5),
				BarcodeType.AZTEC.createBuilder().text("IIZI").errorCorrection(40).layers(-3).charset("ISO-8859-1"),
				BarcodeType.DATA_MATRIX.createBuilder().text("IIZI").shape(SymbolShapeHint.FORCE_RECTANGLE) };
		for (BarcodeBuilder builder : builders) {
			BarcodeURN urn = (BarcodeURN) URNFactory.getInstance().from(builder.asURNString());

			assertEquals(builder.asURNString(), urn.createBuilder().asURNString());
		}
		assertEquals("urn:iz-barcode:pdf_417:IIZI:errorcorrection=3:margin=5:compaction=text:dimensions=2,10,3,30",
				builders[0].asURNString());
	}

	@Test
	void contentTheTypeRefusesIsNotWritten() {
		String wrongCheckDigit = "4006381333932";

		assertEquals("Contents do not pass checksum", BarcodeType.EAN_13.validate(wrongCheckDigit));
		BarcodeBuilder builder = BarcodeType.EAN_13.createBuilder().validate(true);
		BarcodeValidationException refused = assertThrows(BarcodeValidationException.class, () -> builder.text(wrongCheckDigit));
		assertEquals("Invalid barcode text \"4006381333932\": Contents do not pass checksum", refused.getMessage());
	}

	@Test
	void imageWithoutBarcodeIsNotFound() {
		BufferedImage blank = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);

		assertThrows(NotFoundException.class, () -> BarcodeReader.readBarcode(blank));
	}

	@Test
	void urnIsParsedBackToSameBarcode() throws URNException {
		BarcodeBuilder builder = BarcodeType.QR_CODE.createBuilder().text(TEXT).size(120, 130)
				.errorCorrection(ErrorCorrectionLevel.H);
		BarcodeURN urn = builder.asURN();

		URN parsed = URNFactory.getInstance().from(builder.asURNString());

		BarcodeURN barcode = assertInstanceOf(BarcodeURN.class, parsed);
		assertEquals(urn, barcode);
		BarcodeBuilder parsedBuilder = barcode.createBuilder();
		assertEquals(TEXT, parsedBuilder.getText());
		assertEquals(ErrorCorrectionLevel.H, parsedBuilder.getErrorCorrection());
		assertEquals(130, parsedBuilder.getHeight());
	}

	@Test
	void invalidBarcodeUrnsAreRejected() {
		URNFactory f = URNFactory.getInstance();

		assertThrows(UnknownNIDException.class, () -> f.from("urn:iz-nothing:qr_code:abc"));
		assertThrows(NSSException.class, () -> f.from("urn:iz-barcode:no_such_type:abc"));
		assertThrows(NSSException.class, () -> f.from("urn:iz-barcode:qr_code:abc:width=-5"));
		assertThrows(NSSException.class, () -> f.from("urn:iz-barcode:qr_code:abc:colour=red"));
		assertThrows(NIDException.class, () -> f.from("urn:iz-barcode:qr_code:abc?+r"));
		assertThrows(NIDException.class, () -> f.from("urn:iz-barcode:qr_code:abc?=q"));
		assertThrows(NIDException.class, () -> f.from("urn:iz-barcode:qr_code:abc#f"));
		assertThrows(URNException.class, () -> f.from("urx:iz-barcode:qr_code:abc"));
	}

	@Test
	void validatingBuilderRejectsTextTheTypeCannotEncode() {
		BarcodeBuilder builder = BarcodeType.QR_CODE.createBuilder().validate(true);

		assertThrows(BarcodeValidationException.class, () -> builder.text("x".repeat(8000)));
	}
}
