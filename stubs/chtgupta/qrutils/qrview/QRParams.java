// Stand-in for QRParams of chtgupta's QRUtils: the units of QRView.setSize.
package chtgupta.qrutils.qrview;

public final class QRParams
{
	public static final int PX = 0;
	public static final int DP = 1;

	private QRParams() {}
}
