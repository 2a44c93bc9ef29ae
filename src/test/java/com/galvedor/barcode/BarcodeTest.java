package com.galvedor.barcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import com.galvedor.NotFoundException;
import com.galvedor.urn.NIDException;
import com.galvedor.urn.NSSException;
import com.galvedor.urn.URN;
import com.galvedor.urn.URNException;
import com.galvedor.urn.URNFactory;
import com.galvedor.urn.UnknownNIDException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Barcodes (jobs L4): a QR code written by {@link BarcodeBuilder} is read back by {@link BarcodeReader}, and a barcode
 * URN made by the builder is parsed back by {@link URNFactory} through {@link BarcodeURNFactory}.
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
