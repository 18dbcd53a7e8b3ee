// Stand-in for ErrorCorrection of chtgupta's QRUtils: the QR error correction levels, as zxing names them.
package chtgupta.qrutils.qrview;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

public enum ErrorCorrection
{
	L(ErrorCorrectionLevel.L), M(ErrorCorrectionLevel.M), Q(ErrorCorrectionLevel.Q), H(ErrorCorrectionLevel.H);

	final ErrorCorrectionLevel level;

	ErrorCorrection(ErrorCorrectionLevel level) { this.level = level; }
}
