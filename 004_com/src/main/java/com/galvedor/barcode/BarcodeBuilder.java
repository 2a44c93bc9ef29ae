package com.galvedor.barcode;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.galvedor.Utilities;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;

/**
 * <b>Main barcode generation class</b>: uses ZXing. It is mutable, so you can modify and check barcode parameters until
 * you are satisfied. The barcode text, size and encoding hints can be validated and combined into one barcode-defining
 * URN string. Can produce many kinds of barcodes, depending on the {@link BarcodeType barcodeType} value, exceptions are
 * thrown if assigned parameters are invalid while validation is enabled.
 *
 * <p>The barcode can be produced as a URN string, a {@link BarcodeURN}, an SVG string, a {@link BufferedImage}, or
 * written to an output stream or a file.</p>
 */
public final class BarcodeBuilder implements Serializable, Cloneable {

    private static final long serialVersionUID = 3487306102027295909L;

    /**
     * Supported hint parameters, as pairs of {@link EncodeHintType} and the parameter name used in parameter and URN
     * strings.
     */
    private static final Object[] hintParamNames = {
            EncodeHintType.ERROR_CORRECTION, "errorcorrection",
            EncodeHintType.CHARACTER_SET, "charset",
            EncodeHintType.DATA_MATRIX_SHAPE, "shape",
            EncodeHintType.MARGIN, "margin",
            EncodeHintType.PDF417_COMPACT, "compact",
            EncodeHintType.PDF417_COMPACTION, "compaction",
            EncodeHintType.PDF417_DIMENSIONS, "dimensions",
            EncodeHintType.AZTEC_LAYERS, "layers",
            EncodeHintType.QR_VERSION, "version",
    };
    /**
     * The chosen barcode type.
     */
    final BarcodeType barcodeType;
    /**
     * <code>true</code> if {@link #text text} and barcode encoding parameters are validated when assigned. Default is
     * <code>false</code>. It is enabled while parsing the parameter string in
     * {@link #BarcodeBuilder(BarcodeType, String, String)} and disabled again afterwards.
     */
    boolean validating;
    /**
     * The input string to encode into a barcode image. Can be assigned if not known at creation time. <b>null</b> by default.
     *
     * @see #getText()
     * @see #text(String)
     * @see #asURNString()
     */
    String text;
    /**
     * Image width to use (in pixels). If not set, defaults to barcode pattern dimensions, which may vary depending on
     * width and other parameters. Must be from 0 (default) to 2147483647.
     *
     * @see #getWidth()
     * @see #size(int, int)
     */
    private int width;
    /**
     * Image height to use (in pixels). If not set, defaults to barcode pattern dimensions, which may vary depending on
     * width and other parameters. Must be from 0 (default) to 2147483647.
     *
     * @see #getHeight()
     * @see #size(int, int)
     */
    private int height;
    /**
     * Parameters (hints) passed to the encoding writer of the barcode type. Contains a {@link EncodeHintType} mapping to
     * Object where the class of the value is specified by that EncodeHintType. May be null if not assigned to any
     * parameter.
     *
     * @see #getHints()
     */
    private HashMap<EncodeHintType, Object> hints;

    /**
     * Constructs a new barcode builder without text with the given type. This leaves <code>validating</code> false.
     *
     * @param barcodeType the barcode type to set
     */
    BarcodeBuilder(BarcodeType barcodeType) {
        // Here hints stays null and width and height stay 0, meaning the pattern size is used.
        this.barcodeType = barcodeType;
    }

    /**
     * Constructs a new barcode builder with the given type, barcode text, and <code>param1=value1:param2=value2:...
     * :paramN=valueN</code> parameter string. The parameters are validated while parsing, then <code>validating</code> is
     * set to <code>false</code>.
     *
     * @param barcodeType the barcode type to set
     * @param text        the text to set
     * @param paramString the parameter string to set
     * @throws BarcodeException if any parameter fails to be set
     */
    BarcodeBuilder(BarcodeType barcodeType, String text, String paramString)
            throws BarcodeException {
        this.barcodeType = barcodeType;
        this.text = text;
        // Validation stays on for the whole parse so that setters reject parameters the barcode
        // type does not support, instead of silently ignoring them.
        validating = true;
        // StringTokenizer skips empty tokens, so leading, trailing or doubled ':' are ignored, and
        // an empty paramString sets nothing. A value can never contain ':'.
        StringTokenizer tokenizer = new StringTokenizer(paramString, ":");
        while (tokenizer.hasMoreTokens()) {
            String paramValueString = tokenizer.nextToken();
            // Only the first '=' splits the token, so any further '=' stays part of the value.
            int i = paramValueString.indexOf('=');
            if (i < 0) throw new BarcodeException("Parameter \"" + paramValueString + "\" is missing value (no '=')");
            String param = paramValueString.substring(0, i);
            String value = paramValueString.substring(i + 1);
            if (value.isEmpty()) {
                throw new BarcodeException("Parameter \"" + paramValueString + "\" has no value (after '=')");
            }
            try {
                // A parameter given twice simply overwrites the earlier one, because every setter
                // replaces its hint or field.
                switch (param) {
                    case "width":
                        // An out-of-range number such as "99999999999" throws
                        // NumberFormatException, which is reported below as an invalid numerical
                        // value.
                        width = Integer.parseInt(value);
                        if (width < 0) throw new BarcodeException("Invalid width: " + width + " (negative)");
                        break;
                    case "height":
                        height = Integer.parseInt(value);
                        if (height < 0) throw new BarcodeException("Invalid height: " + height + " (negative)");
                        break;
                    case "errorcorrection":
                        // QR_CODE takes an ErrorCorrectionLevel name. Every other type takes a
                        // number, and types other than AZTEC and PDF_417 then fail, because
                        // validating is on during parsing.
                        if (barcodeType == BarcodeType.QR_CODE)
                            errorCorrection(ErrorCorrectionLevel.valueOf(value.toUpperCase(Locale.ENGLISH)));
                        else errorCorrection(Integer.parseInt(value));
                        break;
                    case "charset":
                        charset(value);
                        break;
                    case "shape":
                        shape(SymbolShapeHint.valueOf(value.toUpperCase(Locale.ENGLISH))); // Ensure case-insensitivity.
                        break;
                    case "margin":
                        margin(Integer.parseInt(value));
                        break;
                    case "compact":
                        // Only the exact lower-case words are accepted here, unlike the
                        // case-folded enum parameters.
                        if (value.equals("true")) compact(true);
                        else if (value.equals("false")) compact(false);
                        else throw new IllegalArgumentException("boolean value must be \"true\" or \"false\"");
                        break;
                    case "compaction":
                        compaction(Compaction.valueOf(value.toUpperCase(Locale.ENGLISH))); // Ensure case-insensitivity.
                        break;
                    case "dimensions":
                        // Exactly four comma-separated integers are read. Fewer throw
                        // NoSuchElementException, which ends up wrapped as an invalid value. Extra
                        // tokens are ignored.
                        StringTokenizer dimensionsTokenizer = new StringTokenizer(value, ",");
                        dimensions(
                                Integer.parseInt(dimensionsTokenizer.nextToken()),
                                Integer.parseInt(dimensionsTokenizer.nextToken()),
                                Integer.parseInt(dimensionsTokenizer.nextToken()),
                                Integer.parseInt(dimensionsTokenizer.nextToken())
                        );
                        break;
                    case "layers":
                        layers(Integer.parseInt(value));
                        break;
                    case "version":
                        version(Integer.parseInt(value));
                        break;
                    default:
                        throw new BarcodeException("Invalid parameter \"" + paramValueString + "\"=\"" + value + '"');
                }
            } catch (BarcodeException be) {
                throw be;
            } catch (NumberFormatException nfe) {
                throw new BarcodeException("Invalid numerical value for parameter \"" + paramValueString + "\"=\"" + value + '"', nfe);
            } catch (Throwable t) {
                throw new BarcodeException("Invalid value for parameter \"" + paramValueString + "\"=\"" + value + '"', t);
            }
        }
        // This is reached only if every parameter was accepted. On failure the exception leaves
        // the constructor and the object is never returned.
        validating = false;
    }

    /**
     * Enables (or disables) validation of text or barcode encoding parameters. This can be called before calling other
     * setter methods to validate as necessary.
     *
     * @param validate a boolean.
     * @return this instance.
     */
    public BarcodeBuilder validate(boolean validate) {
        // This affects only later setter calls. Values already stored are not checked again.
        validating = validate;
        return this;
    }

    /**
     * Assigns the barcode input string to encode into a barcode image.
     *
     * @param text the input string to encode into a barcode image.
     * @return this instance.
     * @throws BarcodeValidationException if validation is enabled and the text fails to encode with the barcode type.
     * @throws NullPointerException       if text is null.
     * @see #getText()
     */
    public BarcodeBuilder text(String text) throws BarcodeValidationException {
        // Null is rejected whether or not validating is on. The text is stored before the check,
        // so a validation failure still leaves the new text assigned.
        this.text = Objects.requireNonNull(text);
        if (validating) {
            try {
                // This check encodes with size 0 and no hints, so hints such as charset or version
                // do not take part in it. A text that passes here can still fail in asURNString or
                // the image methods.
                barcodeType.getWriter().encode(text, barcodeType.format, 0, 0);
            } catch (WriterException | IllegalArgumentException wie) {
                throw new BarcodeValidationException("Invalid barcode text \"" + text + "\": " + wie.getMessage(), wie);
            }
        }
        return this;
    }

    /**
     * Assigns the image width and height to use (in pixels). If never called or set to 0, defaults to barcode pattern
     * dimensions, which may vary depending on width and other parameters.
     *
     * @param size must be from 0 (default) to 2147483647.
     * @return this instance.
     * @throws IllegalArgumentException if the size argument is negative.
     * @see #getWidth()
     * @see #getHeight()
     */
    public BarcodeBuilder size(int size) {
        // 0 is accepted and restores the default pattern-sized output.
        if (size < 0) throw new IllegalArgumentException("size cannot be negative: " + size);
        height = size;
        width = size;
        return this;
    }

    /**
     * Assigns the image width and height to use (in pixels). If never called or set to 0, defaults to barcode pattern
     * dimensions, which may vary depending on width and other parameters.
     *
     * @param width  must be from 0 (default) to 2147483647.
     * @param height must be from 0 (default) to 2147483647.
     * @return this instance.
     * @throws IllegalArgumentException if the width or height argument is negative.
     * @see #getWidth()
     * @see #getHeight()
     */
    public BarcodeBuilder size(int width, int height) {
        if (width < 0) throw new IllegalArgumentException("width cannot be negative: " + width);
        if (height < 0) throw new IllegalArgumentException("height cannot be negative: " + height);
        this.width = width;
        this.height = height;
        return this;
    }

    /**
     * Assigns the error correction level to use, if any. Applies to QR_CODE only.
     *
     * @param level ErrorCorrectionLevel to assign or <code>null</code> to remove the hint.
     * @return this instance.
     * @throws BarcodeValidationException if validation is enabled, level is not null and the barcode type isn't QR_CODE.
     * @see #getErrorCorrection()
     * @see #errorCorrection(int)
     */
    public BarcodeBuilder errorCorrection(ErrorCorrectionLevel level) {
        // For other types a level is silently ignored unless validating. Passing null never
        // throws.
        if (barcodeType == BarcodeType.QR_CODE) {
            if (level != null) {
                if (hints == null) hints = new HashMap<>();
                hints.put(EncodeHintType.ERROR_CORRECTION, level);
            } else if (hints != null) {
                hints.remove(EncodeHintType.ERROR_CORRECTION);
            }
        } else if (validating && level != null) {
            throw new BarcodeValidationException("Barcode format or type " + barcodeType + " cannot set the error correction level to ErrorCorrectionLevel." + level);
        }
        return this;
    }

    /**
     * Assigns the error correction level to use. Applies to AZTEC (percent, range 0-100) and PDF_417 (range 0-8).
     *
     * @param level the error correction level to assign.
     * @return this instance.
     * @throws BarcodeValidationException if validation is enabled and the barcode type is neither AZTEC nor PDF_417.
     * @throws IllegalArgumentException   if level is out of the range of the barcode type.
     * @see #getErrorCorrection()
     * @see #errorCorrection(ErrorCorrectionLevel)
     */
    @SuppressWarnings("UnnecessaryBoxing")
    public BarcodeBuilder errorCorrection(int level) {
        // The range checks for AZTEC and PDF_417 throw even when validating is off. Only the
        // unsupported-type branch depends on the flag. The level is stored as an Integer, so
        // getErrorCorrection returns null for these types.
        switch (barcodeType) {
            case AZTEC:
                if (level >= 0 && level <= 100) {
                    if (hints == null) hints = new HashMap<>();
                    hints.put(EncodeHintType.ERROR_CORRECTION, Integer.valueOf(level));
                } else throw new IllegalArgumentException("Invalid error correction level for AZTEC (percent range 0-100): " + level);
                break;
            case PDF_417:
                if (level >= 0 && level <= 8) {
                    if (hints == null) hints = new HashMap<>();
                    hints.put(EncodeHintType.ERROR_CORRECTION, Integer.valueOf(level));
                } else throw new IllegalArgumentException("Invalid error correction level for PDF_417 (range 0-8): " + level);
                break;
            default:
                if (validating) throw new BarcodeValidationException(
                        "Barcode format or type " + barcodeType + " cannot set the error correction level to ErrorCorrectionLevel." + level);
        }
        return this;
    }

    /**
     * Assigns the <code>charSet</code> name of the encoding to use, if any.
     *
     * <ul>
     *     <li>Applies to: AZTEC, PDF_417, QR_CODE.</li>
     *     <li>Values: Strings like "UTF-8", "ISO-8859-1".</li>
     * </ul>
     *
     * @param javaCharsetName a String name of any character set or <code>null</code> to remove the hint.
     * @return this instance.
     * @throws BarcodeValidationException if validation is enabled and the chosen barcode type doesn't support a
     *                                    charset name, or the name is illegal or unsupported as checked by
     *                                    {@link Charset#forName Charset.forName(String)}.
     * @see #getHints()
     * @see #charset(Charset)
     */
    public BarcodeBuilder charset(String javaCharsetName) {
        switch (barcodeType) {
            case AZTEC:
            case PDF_417:
            case QR_CODE:
                if (javaCharsetName != null) {
                    if (validating) {
                        try {
                            // The name is only checked when validating. Otherwise any string is
                            // stored and fails later, at encoding time.
                            Charset.forName(javaCharsetName);
                        } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
                            throw new BarcodeValidationException("Barcode format or type " + barcodeType + " cannot set the charSet encoding \"" + javaCharsetName + "\": " + e.getMessage(), e);
                        }
                    }
                    if (hints == null) hints = new HashMap<>();
                    hints.put(EncodeHintType.CHARACTER_SET, javaCharsetName);
                } else if (hints != null) {
                    hints.remove(EncodeHintType.CHARACTER_SET);
                }
                break;
            default:
                if (validating && javaCharsetName != null) throw new BarcodeValidationException("Barcode format or type " + barcodeType + " cannot set the charsetName: " + javaCharsetName);
        }
        return this;
    }

    /**
     * Assigns the <code>charSet</code> referenced by the encoding to use, if any.
     *
     * <ul>
     *     <li>Applies to: AZTEC, PDF_417, QR_CODE.</li>
     *     <li>Values: Charset instances, stored by name.</li>
     * </ul>
     *
     * @param charset a Charset instance to assign or <code>null</code> to remove the hint.
     * @return this instance.
     * @throws BarcodeValidationException if validation is enabled and the chosen barcode type doesn't support a
     *                                    charset name.
     * @see #getHints()
     * @see #charset(String)
     */
    public BarcodeBuilder charset(Charset charset) {
        switch (barcodeType) {
            case AZTEC:
            case PDF_417:
            case QR_CODE:
                if (charset != null) {
                    if (hints == null) hints = new HashMap<>();
                    // The Charset is stored by its name, so both overloads leave a String hint,
                    // and equal names compare equal.
                    hints.put(EncodeHintType.CHARACTER_SET, charset.name());
                } else if (hints != null) {
                    hints.remove(EncodeHintType.CHARACTER_SET);
                }
                break;
            default:
                if (validating && charset != null) throw new BarcodeValidationException("Barcode format or type " + barcodeType + " cannot set the charset: " + charset);
        }
        return this;
    }

    /**
     * Assigns the shape of the datamatrix to be generated.
     *
     * <ul>
     *     <li>Applies to: DATA_MATRIX.</li>
     *     <li>Values: one of these enumeration values: {@link SymbolShapeHint#FORCE_NONE FORCE_NONE},
     *     {@link SymbolShapeHint#FORCE_SQUARE FORCE_SQUARE}, {@link SymbolShapeHint#FORCE_RECTANGLE FORCE_RECTANGLE}.</li>
     *     <li>Meaning: Defines the allowed datamatrix shapes. Can be used to force square or rectangular symbols. If none,
     *     then the encoder automatically chooses.</li>
     * </ul>
     *
     * @param shape a SymbolShapeHint value to assign or <code>null</code> to remove the hint.
     * @return this instance.
     * @throws BarcodeValidationException if validation is enabled and the barcode type doesn't support SymbolShapeHint.
     */
    public BarcodeBuilder shape(SymbolShapeHint shape) {
        if (barcodeType == BarcodeType.DATA_MATRIX) {
            if (shape != null) {
                if (hints == null) hints = new HashMap<>();
                hints.put(EncodeHintType.DATA_MATRIX_SHAPE, shape);
            } else if (hints != null) {
                hints.remove(EncodeHintType.DATA_MATRIX_SHAPE);
            }
        } else if (validating && shape != null) {
            throw new BarcodeValidationException("Barcode format or type " + barcodeType + " cannot set the shape: " + shape);
        }
        return this;
    }

    /**
     * Assigns the minimal margin value (in pixels) surrounding the barcode pattern, if any.
     *
     * <ul>
     *     <li>Applies to: PDF_417, QR_CODE, CODABAR, CODE_39, CODE_93, CODE_128, EAN_13, ITF, UPC_A, UPC_E.</li>
     *     <li>Values: Integer.</li>
     *     <li>Meaning: Width and height of the blank margin (surrounding frame) around the barcode pattern.</li>
     * </ul>
     *
     * @param margin a value from <code>0</code> to assign or a negative value to remove the hint.
     * @return this instance.
     * @throws BarcodeValidationException if validation is enabled, margin is not negative and the barcode type doesn't
     *                                    support barcode margins.
     */
    @SuppressWarnings("UnnecessaryBoxing")
    public BarcodeBuilder margin(int margin) {
        switch (barcodeType) {
            case CODABAR:
            case CODE_39:
            case CODE_93:
            case CODE_128:
            case EAN_13:
            case ITF:
            case UPC_A:
            case UPC_E:
            case PDF_417:
            case QR_CODE:
                // 0 is a valid margin, and only a negative value removes the hint.
                if (margin >= 0) {
                    if (hints == null) hints = new HashMap<>();
                    hints.put(EncodeHintType.MARGIN, Integer.valueOf(margin));
                } else if (hints != null) {
                    hints.remove(EncodeHintType.MARGIN);
                }
                break;
            default:
                if (validating && margin >= 0) throw new BarcodeValidationException("Barcode format or type " + barcodeType + " cannot set the margin: " + margin);
        }
        return this;
    }

    /**
     * Assigns the <code>PDF417</code> compact mode.
     *
     * <ul>
     *     <li>Applies to: PDF_417.</li>
     *     <li>Values: <code>true, false</code>.</li>
     *     <li>Meaning: PDF417 compact mode is less wide than normal.</li>
     * </ul>
     *
     * @param compact true or false to assign.
     * @return this instance.
     * @throws BarcodeValidationException if validation is enabled and the barcode type doesn't support PDF417Compact.
     */
    @SuppressWarnings("UnnecessaryBoxing")
    public BarcodeBuilder compact(boolean compact) {
        if (barcodeType == BarcodeType.PDF_417) {
            if (hints == null) hints = new HashMap<>();
            // There is no way to remove this hint. false is stored as a value rather than removing
            // it.
            hints.put(EncodeHintType.PDF417_COMPACT, Boolean.valueOf(compact));
        } else if (validating) {
            throw new BarcodeValidationException("Barcode format or type " + barcodeType + " cannot set the PDF417 compact mode: " + compact);
        }
        return this;
    }

    /**
     * Assigns the <code>PDF417</code> compaction mode to add in the barcode, if any.
     *
     * <ul>
     *     <li>Applies to: PDF_417.</li>
     *     <li>Values: one of these enumeration values: {@link Compaction#AUTO}, {@link Compaction#TEXT}, {@link
     *     Compaction#BYTE}, {@link Compaction#NUMERIC}.</li>
     *     <li>Meaning: The compaction mode parameter influences how the input string is converted to raw codewords.</li>
     * </ul>
     *
     * @param compaction the selected Compaction to assign or <code>null</code> to remove the hint.
     * @return this instance.
     * @throws BarcodeValidationException if validation is enabled and the barcode type doesn't support PDF417Compaction.
     */
    public BarcodeBuilder compaction(Compaction compaction) {
        if (barcodeType == BarcodeType.PDF_417) {
            if (compaction != null) {
                if (hints == null) hints = new HashMap<>();
                hints.put(EncodeHintType.PDF417_COMPACTION, compaction);
            } else if (hints != null) {
                hints.remove(EncodeHintType.PDF417_COMPACTION);
            }
        } else if (validating && compaction != null) {
            throw new BarcodeValidationException("Barcode format or type " + barcodeType + " cannot set the PDF417 compaction: " + compaction);
        }
        return this;
    }

    /**
     * Assigns the <code>PDF417</code> dimensions to add in the barcode, if any.
     *
     * <ul>
     *     <li>Applies to: PDF_417.</li>
     *     <li>Values: a {@link Dimensions} instance.</li>
     *     <li>Meaning: The dimensions parameter defines the minimum and maximum allowed rows or columns in the symbol.</li>
     * </ul>
     *
     * @param minCols the minimum number of columns. If any value is 0, the hint is removed.
     * @param maxCols the maximum number of columns. If any value is 0, the hint is removed.
     * @param minRows the minimum number of rows. If any value is 0, the hint is removed.
     * @param maxRows the maximum number of rows. If any value is 0, the hint is removed.
     * @return this instance.
     * @throws BarcodeValidationException if validation is enabled and either the barcode type doesn't support Dimensions
     *                                    or any of these conditions don't hold:
     *                                    <ul>
     *                                    <li>minCols > 0.</li>
     *                                    <li>maxCols > 0.</li>
     *                                    <li>minRows > 0.</li>
     *                                    <li>maxRows > 0.</li>
     *                                    <li>minCols < maxCols.</li>
     *                                    <li>minRows < maxRows.</li>
     *                                    </ul>
     */
    @SuppressWarnings("UnnecessaryBoxing")
    public BarcodeBuilder dimensions(int minCols, int maxCols, int minRows, int maxRows) {
        if (barcodeType == BarcodeType.PDF_417) {
            // A zero in any position removes the hint, even if the other values are set. Negative
            // values are stored unchecked when validating is off.
            if (minCols == 0 || maxCols == 0 || minRows == 0 || maxRows == 0) {
                if (hints != null) hints.remove(EncodeHintType.PDF417_DIMENSIONS);
            } else {
                if (validating) {
                    String msg = null;
                    if (minCols < 0) msg = "minCols<0: " + minCols;
                    else if (maxCols < 0) msg = "maxCols<0: " + maxCols;
                    else if (minRows < 0) msg = "minRows<0: " + minRows;
                    else if (maxRows < 0) msg = "maxRows<0: " + maxRows;
                    else if (minCols >= maxCols) msg = "minCols>=maxCols: minCols=" + minCols + ", maxCols=" + maxCols;
                    else if (minRows >= maxRows) msg = "minRows>=maxRows: minRows=" + minRows + ", maxRows=" + maxRows;
                    if (msg != null) throw new BarcodeValidationException("Cannot set the PDF417 dimensions: " + msg);
                }
                if (hints == null) hints = new HashMap<>();
                hints.put(EncodeHintType.PDF417_DIMENSIONS, new Dimensions(minCols, maxCols, minRows, maxRows));
            }
        } else if (validating) {
            throw new BarcodeValidationException("Barcode format or type " + barcodeType + " cannot set the PDF417 dimensions");
        }
        return this;
    }

    /**
     * Assigns the <code>AZTEC</code> layer number to aim at, if any.
     *
     * <ul>
     *     <li>Applies to: AZTEC.</li>
     *     <li>Values: Integer.</li>
     *     <li>Meaning: Allows to set a specific AZTEC layer in case the automatic layer number is not the optimal one.
     *     To set automatic layer number, use <code>layerNumber = 0</code>.</li>
     * </ul>
     *
     * @param layerNumber a layer number or <code>0</code> to set automatic layer number.
     * @return this instance.
     * @throws BarcodeValidationException if validation is enabled and the layerNumber is not in the <code>-4</code> to
     *                                    <code>32</code> range or the barcodeType <b>isn't</b> <code>AZTEC</code>.
     */
    public BarcodeBuilder layers(int layerNumber) {
        if (barcodeType == BarcodeType.AZTEC) {
            // 0 removes the hint and means automatic layers. The -4 to 32 range is enforced only
            // while validating.
            if (layerNumber != 0) {
                if (validating && (layerNumber < -4 || layerNumber > 32))
                    throw new BarcodeValidationException("Invalid AZTEC layer number (range -4 to 32): " + layerNumber);
                if (hints == null) hints = new HashMap<>();
                hints.put(EncodeHintType.AZTEC_LAYERS, layerNumber);
            } else if (hints != null) {
                hints.remove(EncodeHintType.AZTEC_LAYERS);
            }
        } else if (validating) {
            throw new BarcodeValidationException("Barcode format or type " + barcodeType + " cannot set the AZTEC layer number: " + layerNumber);
        }
        return this;
    }

    /**
     * Assigns the <code>QR_CODE</code> version number to aim at, if any.
     *
     * <ul>
     *     <li>Applies to: QR_CODE.</li>
     *     <li>Values: Integer.</li>
     *     <li>Meaning: The QR code version determines the size of the symbol.</li>
     * </ul>
     *
     * @param version a version number or <code>0</code> to set automatic version.
     * @return this instance.
     * @throws BarcodeValidationException if validation is enabled and the version is not in the <code>1</code> to
     *                                    <code>40</code> range or the barcodeType <b>isn't</b> <code>QR_CODE</code>.
     */
    public BarcodeBuilder version(int version) {
        if (barcodeType == BarcodeType.QR_CODE) {
            // 0 removes the hint and means automatic version. The 1 to 40 range is enforced only
            // while validating.
            if (version != 0) {
                if (validating && (version < 1 || version > 40))
                    throw new BarcodeValidationException("Invalid QR_CODE version number (range 1 to 40): " + version);
                if (hints == null) hints = new HashMap<>();
                hints.put(EncodeHintType.QR_VERSION, version);
            } else if (hints != null) {
                hints.remove(EncodeHintType.QR_VERSION);
            }
        } else if (validating) {
            throw new BarcodeValidationException("Barcode format or type " + barcodeType + " cannot set the QR_CODE version number: " + version);
        }
        return this;
    }

    /**
     * Checks that the {@link #getText() text} is assigned and the width and height are not negative, and drops an empty
     * hints map. This method can be called as often as necessary.
     *
     * @return this (BarcodeBuilder) instance.
     * @throws BarcodeValidationException if any check fails.
     * @see #validate(boolean)
     */
    public BarcodeBuilder checkParams() throws BarcodeValidationException {
        if (text == null) throw new BarcodeValidationException("Missing barcode text contents");
        if (width < 0) throw new BarcodeValidationException("Invalid barcode negative width: " + width);
        if (height < 0) throw new BarcodeValidationException("Invalid barcode negative width: " + height);
        // An empty map is normalised to null here, as in clone, equals and hashCode. This call
        // therefore changes this instance.
        if (hints != null && hints.isEmpty()) hints = null;
        return this;
    }

    /**
     * Encodes the specified text using the specified format and parameters and returns an "urn:iz-barcode:" string
     * containing all input parameters data in an encoded form.
     *
     * @return the URN string when successfully encoded.
     * @throws BarcodeException if the encoding fails.
     * @see #asURN()
     * @see #checkParams()
     * @see #validate
     * @see #hints
     */
    public String asURNString() throws BarcodeException {
        try {
            checkParams();
            // The matrix is only built to make any encoding failure surface before the URN is
            // assembled, and it is then discarded. The width, height and hints used are the ones
            // written into the URN.
            barcodeType.getWriter().encode(text, barcodeType.format, width, height, hints); // First encoding validation.
            String text = this.text;
            int width = this.width;
            int height = this.height;
            Map<EncodeHintType, ?> hints = this.hints;
            StringBuilder urnB = new StringBuilder("urn:iz-barcode:")
                    .append(barcodeType.lowerCase).append(':').append(Utilities.encodeURIComponent(text));
            // A width or height of 0 means "use the pattern size" and is left out. Parsing the URN
            // then leaves the field at its default 0, so the value comes out the same.
            if (width > 0) urnB.append(":width=").append(width);
            if (height > 0) urnB.append(":height=").append(height);
            if ((hints != null) && !hints.isEmpty()) {
                Object value;
                for (int i = 0, len = hintParamNames.length; i < len; i++) {
                    // hintParamNames holds key/name pairs. The i++ inside get reads the key at the
                    // even index and leaves i on its name, and the loop's own i++ then moves to
                    // the next pair. The array must keep an even length with keys at even
                    // positions. Its order, not the map's, sets the order of the URN segments.
                    value = hints.get(hintParamNames[i++]);
                    if (value instanceof Dimensions) {
                        // The four numbers are written in the same minCols,maxCols,minRows,maxRows
                        // order that the "dimensions" case of the constructor reads. For example,
                        // Dimensions(2, 10, 3, 30) gives ":dimensions=2,10,3,30".
                        urnB.append(":dimensions=")
                                .append(((Dimensions) value).getMinCols())
                                .append(',').append(((Dimensions) value).getMaxCols())
                                .append(',').append(((Dimensions) value).getMinRows())
                                .append(',').append(((Dimensions) value).getMaxRows());
                    } else if (value != null) {
                        // Enum values are written in lower case. The constructor reads them back
                        // through toUpperCase(Locale.ENGLISH), so "errorcorrection=h" or
                        // "compaction=text" parse again. Booleans come out as exactly
                        // "true"/"false", which is the only form the "compact" case accepts.
                        urnB.append(':').append(hintParamNames[i]).append('=').append(value.toString().toLowerCase());
                    }
                }
            }
            return urnB.toString();
        } catch (Throwable t) {
            // Throwable is caught, so every failure, including a BarcodeValidationException from
            // checkParams, is rethrown as a BarcodeException prefixed with the barcode type.
            throw new BarcodeException("Barcode format or type " + barcodeType + " encoding exception: " + t.getMessage(), t);
        }
    }

    /**
     * Encodes the specified text using the specified format and parameters and then returns the corresponding BarcodeURN.
     *
     * @return a BarcodeURN instance.
     * @throws BarcodeException if the encoding fails.
     * @see BarcodeURN
     * @see #asURNString()
     * @see #checkParams()
     * @see #validate
     * @see #hints
     */
    public BarcodeURN asURN() throws BarcodeException {
        // The URN gets its own copy, so later setter calls on this builder do not change it.
        // Validation is cleared on the copy because equals compares the flag, and a builder made
        // by the parameter-string constructor always ends with validating false.
        BarcodeBuilder clone = clone();
        clone.validating = false;
        return new BarcodeURN(clone.asURNString(), clone);
    }

    /**
     * Encodes the specified string using the specified format and parameters into an <i>Scalable Vector Graphics</i>
     * <code>&lt;svg&gt;</code> element string.
     *
     * @return the barcode <code>&lt;svg&gt; element</code> when successfully encoded.
     * @throws BarcodeException if the encoding fails.
     * @see #checkParams()
     * @see #validate
     * @see #hints
     * @see #asURNString()
     */
    public String asSVG() throws BarcodeException {
        try {
            checkParams();
            BitMatrix bitMatrix = barcodeType.getWriter().encode(text, barcodeType.format, width, height, hints);
            // The requested width and height may be 0. The SVG helpers raise them to at least the
            // matrix size.
            return barcodeType.isTwoDimensional ? toTwoDimensionalSvg(bitMatrix, width, height) : toLinearSvg(bitMatrix, width, height);
        } catch (Throwable t) {
            throw new BarcodeException("Barcode format or type " + barcodeType + " encoding exception: " + t.getMessage(), t);
        }
    }

    /**
     * Encodes the specified string using the specified format and parameters into a {@link BufferedImage BufferedImage}.
     *
     * @return the image when successfully encoded.
     * @throws BarcodeException if the encoding fails.
     * @see #checkParams()
     * @see #validate
     * @see #hints
     * @see #asURNString()
     */
    public BufferedImage asBufferedImage() throws BarcodeException {
        try {
            checkParams();
            return MatrixToImageWriter.toBufferedImage(barcodeType.getWriter().encode(text, barcodeType.format, width, height, hints));
        } catch (Throwable t) {
            throw new BarcodeException("Barcode format or type " + barcodeType + " encoding exception: " + t.getMessage(), t);
        }
    }

    /**
     * Encodes the specified string using the specified format and parameters into a BufferedImage, then writes
     * the PNG image to the given output stream.
     *
     * @param output the output stream to write the image to.
     * @throws BarcodeException if the encoding fails.
     * @throws IOException      if an error occurred during writing.
     * @see #checkParams()
     * @see #validate
     * @see #hints
     * @see #asURNString()
     */
    public void toOutputStream(OutputStream output) throws BarcodeException, IOException {
        // PNG is the default format.
        toOutputStream("png", output);
    }

    /**
     * Encodes the specified string using the specified format and parameters into a BufferedImage, then writes
     * the image in the given formatName to the given output stream.
     *
     * @param formatName the image format name to use, such as png.
     * @param output     the output stream to write the image to.
     * @throws BarcodeException if the encoding fails.
     * @throws IOException      if an error occurred during writing or no image writer supports formatName.
     * @see #checkParams()
     * @see #validate
     * @see #hints
     * @see #asURNString()
     */
    public void toOutputStream(String formatName, OutputStream output) throws BarcodeException, IOException {
        // The image is built first, so encoding errors come out as BarcodeException before the
        // format name is looked at. ImageIO.write returns false when no writer exists for the
        // format.
        if (!ImageIO.write(asBufferedImage(), formatName, output))
            throw new IOException("Unsupported formatName \"" + formatName + "\": no image writers found");
    }

    /**
     * Encodes the specified string using the specified format and parameters into a BufferedImage, then writes
     * the PNG image to the given file.
     *
     * @param outputFile the file to write the image to.
     * @return the same outputFile object.
     * @throws BarcodeException if the encoding fails.
     * @throws IOException      if an error occurred during writing.
     * @see #checkParams()
     * @see #validate
     * @see #hints
     * @see #asURNString()
     */
    public File toFile(File outputFile) throws BarcodeException, IOException {
        // PNG is the default format. The file given is returned unchanged.
        return toFile("png", outputFile);
    }

    /**
     * Encodes the specified string using the specified format and parameters into a BufferedImage, then writes
     * the image in the given formatName to the given file.
     *
     * @param formatName the image format name to use, such as png.
     * @param outputFile the file to write the image to.
     * @return the same outputFile object.
     * @throws BarcodeException if the encoding fails.
     * @throws IOException      if an error occurred during writing or no image writer supports formatName.
     * @see #checkParams()
     * @see #validate
     * @see #hints
     * @see #asURNString()
     */
    public File toFile(String formatName, File outputFile) throws BarcodeException, IOException {
        // As in toOutputStream, encoding runs first, and a false return from ImageIO.write is
        // turned into an IOException.
        if (!ImageIO.write(asBufferedImage(), formatName, outputFile))
            throw new IOException("Unsupported formatName \"" + formatName + "\": no image writers found");
        return outputFile;
    }

    /**
     * Gets the current parameters of this instance, ordered and formatted.
     *
     * @return a String representing the parameters of this instance.
     */
    public String getParamsString() {
        // This string is for display only. It uses ',' separators, the raw text and the values'
        // own toString, so it is not the colon-separated parameter format the constructor parses.
        // An unset width or height appears as an empty value.
        StringBuilder paramsB = new StringBuilder("format=").append(barcodeType);
        String text = this.text;
        if (text != null) paramsB.append(",text=").append(text);
        int width = this.width;
        paramsB.append(",width=");
        if (width > 0) paramsB.append(width);
        int height = this.height;
        paramsB.append(",height=");
        if (height > 0) paramsB.append(height);
        Map<EncodeHintType, ?> hints = this.hints;
        if ((hints != null) && !hints.isEmpty()) {
            Object value;
            for (int i = 0, len = hintParamNames.length; i < len; i++) {
                value = hints.get(hintParamNames[i++]);
                if (value instanceof Dimensions) {
                    paramsB.append(",dimensions=[")
                            .append(((Dimensions) value).getMinCols())
                            .append(',').append(((Dimensions) value).getMaxCols())
                            .append(',').append(((Dimensions) value).getMinRows())
                            .append(',').append(((Dimensions) value).getMaxRows()).append(']');
                } else if (value != null) {
                    paramsB.append(',').append(hintParamNames[i]).append('=').append(value);
                }
            }
        }
        return paramsB.toString();
    }

    /**
     * Returns a string representation of this BarcodeBuilder instance. The string includes its class full name and all
     * its parameters.
     *
     * @return a string representation of this instance.
     * @see #getParamsString()
     */
    @Override
    public String toString() {
        return getClass().getName() + '[' + getParamsString() + ']';
    }

    /**
     * Indicates whether some other BarcodeBuilder object is "equal to" this one. Empty hints are treated as no hints.
     *
     * @param obj any object.
     * @return <code>true</code> if this object is the same as the obj argument; <code>false</code> otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        else if (!(obj instanceof BarcodeBuilder)) return false;
        BarcodeBuilder builder = (BarcodeBuilder) obj;
        // validating is part of equality, so two builders with identical barcode settings differ
        // if only one of them validates.
        if ((barcodeType != builder.barcodeType) || (validating != builder.validating) ||
                (width != builder.width) || (height != builder.height) ||
                !Objects.equals(text, builder.text)) return false;
        HashMap<EncodeHintType, Object> hints0 = hints, hints1 = builder.hints;

        // An empty map and null count as equal, matching the normalisation in checkParams and
        // clone. hashCode maps both to null the same way.
        if (hints0 != null && hints0.isEmpty()) hints0 = null;
        if (hints1 != null && hints1.isEmpty()) hints1 = null;
        return Objects.equals(hints0, hints1);
    }

    /**
     * Returns a hash code value for this object, consistent with {@link #equals(Object)}.
     *
     * @return a hash code value for this object.
     * @see #equals(Object)
     */
    @Override
    public int hashCode() {
        HashMap<EncodeHintType, Object> hints = this.hints;
        // The same empty-to-null folding as equals keeps equal builders on equal hash codes.
        return Objects.hash(barcodeType, validating, width, height, text, (hints == null || hints.isEmpty()) ? null : hints);
    }

    /**
     * Creates and returns a shallow copy of <b>this</b> object with its own copy of the hints map (an empty map becomes
     * <code>null</code>).
     *
     * @return a clone of this instance.
     */
    @Override
    public BarcodeBuilder clone() {
        try {
            BarcodeBuilder clone = (BarcodeBuilder) super.clone();
            // The map is copied, so setters on the clone do not change the original. The keys and
            // values themselves are shared.
            if (clone.hints != null) clone.hints = clone.hints.isEmpty() ? null : ((HashMap<EncodeHintType, Object>) clone.hints.clone());
            return clone;
        } catch (CloneNotSupportedException never) {
            // The class implements Cloneable, so super.clone cannot throw here.
            throw new InternalError("Shouldn't be", never);
        }
    }

    /* --------------------------------------- Getter methods --------------------------------------- */
    /**
     * Gets the chosen barcode type.
     *
     * @return a BarcodeType enumerated value.
     */
    public BarcodeType getBarcodeType() {
        return barcodeType;
    }

    /**
     * Whether text or barcode encoding parameters are validated when assigned by setter methods.
     *
     * @return a boolean.
     * @see #validate(boolean)
     */
    public boolean isValidating() {
        return validating;
    }

    /**
     * The currently assigned input string to encode into a barcode image. Is null until assigned.
     *
     * @return a raw String.
     * @see #text(String)
     */
    public String getText() {
        return text;
    }

    /**
     * Returns the currently assigned image width (in pixels). A positive value indicates the value has been set.
     *
     * @return an integer >= 0.
     * @see #getHeight()
     * @see #size(int, int)
     */
    public int getWidth() {
        return width;
    }

    /**
     * Returns the currently assigned image height (in pixels). A positive value indicates the value has been set.
     *
     * @return an integer >= 0.
     * @see #getWidth()
     * @see #size(int, int)
     */
    public int getHeight() {
        return height;
    }

    /**
     * Returns the currently assigned error correction level (if any), else <code>null</code>.
     *
     * @return a ErrorCorrectionLevel instance.
     * @see #errorCorrection(ErrorCorrectionLevel)
     * @see #errorCorrection(int)
     * @see #getHints()
     */
    public ErrorCorrectionLevel getErrorCorrection() {
        HashMap<EncodeHintType, Object> hints = this.hints;
        if (hints != null) {
            Object value = hints.get(EncodeHintType.ERROR_CORRECTION);
            // Only a QR_CODE level is an ErrorCorrectionLevel. The Integer levels of AZTEC and
            // PDF_417 give null.
            if (value instanceof ErrorCorrectionLevel) return (ErrorCorrectionLevel) value;
        }
        return null;
    }

    /**
     * Returns a shallow copy of the current hints, or <code>null</code> if there are none.
     *
     * @return a mutable Map object where all keys are {@link EncodeHintType}.
     * @see #getParamsString()
     */
    public Map<EncodeHintType, ?> getHints() {
        HashMap<EncodeHintType, Object> hints = this.hints;
        // A copy is returned so that changes to the result cannot reach this builder's hints.
        return (hints == null || hints.isEmpty()) ? null : ((Map<EncodeHintType, ?>) hints.clone());
    }

    // =============================================================================================================

    /**
     * Returns a compact <i>Scalable Vector Graphic</i> <code>&lt;svg&gt;</code> XML string element for a linear barcode,
     * built from the first row of the matrix.
     *
     * @param bitMatrix the {@link BitMatrix BitMatrix} from which the barcode row is fetched.
     * @param width     of the canvas used in <i>SVG</i> width descriptor.
     * @param height    of the canvas used in <i>SVG</i> height descriptor.
     * @return a compact <code>String</code> of the SVG path.
     */
    static String toLinearSvg(BitMatrix bitMatrix, int width, int height) {
        // Only row 0 is read. The viewBox is one unit high, and preserveAspectRatio="none"
        // stretches that single row to the full canvas height.
        BitArray row = bitMatrix.getRow(0, null);
        int size = row.getSize();
        // The canvas is never narrower than the module count, and never less than 1 pixel high.
        // For example, a row of 95 modules with width 0 and height 0 gives a 95px by 1px canvas.
        if (width < size) width = size;
        if (height <= 0) height = 1;

        StringBuilder sb = new StringBuilder(
                "<svg version=\"1.1\" xmlns=\"http://www.w3.org/2000/svg\" width=\""
        ).append(width).append("px\" height=\"").append(height).append(
                "px\" viewBox=\"0 0 "
        ).append(size)
                .append(" 1\" preserveAspectRatio=\"none\">" + // none: Allows to deform to fill 2D canvas area.
                        "<path d=\"") // M0,0h1v1h-1z M1,0h1v1h-1z M2,0h1v1h-1z M3,0h1v1h-1z M4,0h1v1h-1z
                ;
        // The flag puts a space only between squares, never before the first one. A row with no
        // dark module leaves the path data empty.
        boolean isFirst = true;

        for (int i = 0; i < size; i++) {
            if (row.get(i)) {
                if (isFirst) isFirst = false;
                else sb.append(' ');
                // Each dark module becomes its own 1 by 1 square, and neighbouring modules are not
                // merged. Dark modules at 3 and 4 give "M3,0h1v1h-1z M4,0h1v1h-1z".
                sb.append('M').append(i).append(",0h1v1h-1z");
            }
        }
        return sb.append("\"/></svg>").toString();
    } // .toLinearSvg(bitMatrix, width, height)

    // =============================================================================================================

    /**
     * Returns a compact <i>Scalable Vector Graphic</i> <code>&lt;svg&gt;</code> XML string element for a two-dimensional
     * barcode.
     *
     * @param bitMatrix the {@link BitMatrix BitMatrix} from which the barcode can be fetched, one row at time.
     * @param width     of the canvas used in <i>SVG</i> width descriptor.
     * @param height    of the canvas used in <i>SVG</i> height descriptor.
     * @return a compact <code>String</code> of the SVG path.
     */
    static String toTwoDimensionalSvg(BitMatrix bitMatrix, int width, int height) {
        final int w = bitMatrix.getWidth(), h = bitMatrix.getHeight();
        // The canvas is raised to at least the matrix size, while the viewBox stays at the matrix
        // size. With SVG's default aspect handling, modules stay square and a non-square canvas
        // gets blank bands.
        if (width < w) width = w;
        if (height < h) height = h;

        StringBuilder sb = new StringBuilder(
                "<svg version=\"1.1\" xmlns=\"http://www.w3.org/2000/svg\" width=\""
        ).append(width).append("px\" height=\"").append(height).append(
                "px\" viewBox=\"0 0 "
        ).append(w).append(' ')
                .append(h)
                .append("\"><path d=\"") // M0,0h1v1h-1z M1,0h1v1h-1z M2,0h1v1h-1z M3,0h1v1h-1z M4,0h1v1h-1z
                ;
        BitArray row = null;
        boolean isFirst = true;

        for (int y = 0; y < h; y++) {
            // Passing the previous row lets getRow reuse its array instead of allocating a new one
            // for each row.
            row = bitMatrix.getRow(y, row);
            for (int x = 0; x < w; x++) {
                if (row.get(x)) {
                    if (isFirst) isFirst = false;
                    else sb.append(' ');
                    // x is the column and y the row, so each dark module becomes a 1 by 1 square
                    // at its cell.
                    sb.append('M').append(x).append(',').append(y).append("h1v1h-1z");
                }
            }
        }
        return sb.append("\"/></svg>").toString();
    } // .toTwoDimensionalSvg ( bitMatrix, width, height )
}
