// Stand-in for QRViewListener of chtgupta's QRUtils: the steps of QRView.build.
package chtgupta.qrutils.qrview;

import android.graphics.Bitmap;

public interface QRViewListener
{
	void onQRInitiated();
	void onQRGenerating();
	void onQRGenerated(Bitmap bitmap);
	void onError();
}
