// Stand-in for the QRView of chtgupta's QRUtils (chtgupta.qrutils.qrview), which no registry
// serves: an ImageView that draws the QR code of its data, encoded by zxing.
package chtgupta.qrutils.qrview;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class QRView extends ImageView
{
	private int size = 200;
	private int sizeUnit = QRParams.DP;
	private ErrorCorrection errorCorrection = ErrorCorrection.L;
	private int foreground = 0xFF000000;
	private int background = 0xFFFFFFFF;
	private String data;
	private final List<QRViewListener> listeners = new ArrayList<>();

	public QRView(Context context)
	{
		super(context);
	}

	public void setSize(int size, int unit)
	{
		this.size = size;
		this.sizeUnit = unit;
	}

	public void setErrorCorrectionLevel(ErrorCorrection level) { errorCorrection = level; }
	public void setQRForegroundColor(int color) { foreground = color; }
	public void setQRBackgroundColor(int color) { background = color; }
	public void setData(String data) { this.data = data; }
	public void addListener(QRViewListener listener) { listeners.add(listener); }

	/** Encodes the data and shows the code; the listeners hear of each step. */
	public void build()
	{
		for (QRViewListener l : listeners) l.onQRInitiated();
		for (QRViewListener l : listeners) l.onQRGenerating();
		int pixels = sizeUnit == QRParams.DP ? Math.round(size * getResources().getDisplayMetrics().density) : size;
		try
		{
			if (data == null || data.isEmpty() || pixels <= 0)
				throw new WriterException("nothing to encode");
			Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
			hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrection.level);
			hints.put(EncodeHintType.MARGIN, 1);
			BitMatrix matrix = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, pixels, pixels, hints);
			int w = matrix.getWidth(), h = matrix.getHeight();
			int[] colors = new int[w * h];
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					colors[y * w + x] = matrix.get(x, y) ? foreground : background;
			Bitmap bitmap = Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);
			setImageBitmap(bitmap);
			for (QRViewListener l : listeners) l.onQRGenerated(bitmap);
		}
		catch (WriterException | IllegalArgumentException e)
		{
			for (QRViewListener l : listeners) l.onError();
		}
	}
}
