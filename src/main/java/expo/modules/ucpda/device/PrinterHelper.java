/*
 * Wraps the device SDK's static Printer class to connect, print text, barcodes and QR codes, and
 * close. connect sets up two receivers: a main-looper Handler that turns connection messages into
 * JSON strings for the callback passed to connect, and a print listener that forwards each print
 * result to whichever listener registerListener last stored. The print methods and
 * prepareToPrintLabel only call Printer, so their outcomes arrive only through that registered
 * listener. Every report is a JSON string holding a code and a message.
 */
package expo.modules.ucpda.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.uc.pdasdk.print.BitmapData;
import com.uc.pdasdk.print.OnPrintListener;
import com.uc.pdasdk.print.Printer;
import com.uc.pdasdk.print.TextData;
import com.uc.pdasdk.utils.BarcodeCreater;

public class PrinterHelper {
    /**
     * Supplies the SDK calls in connect and close, and the barcode bitmap creation.
     */
    private final Context context;
    /**
     * Null until registerListener runs. The print listener made in connect reads it at each
     * result, so a later registration applies to results that arrive after it.
     */
    private PrinterListener listener;

    public PrinterHelper(Context context) {
        this.context = context;
    }
    public interface PrinterCallback {
        void onSuccess(String message);
        void onError(String message);
    }

    public interface PrinterListener {
        void onSuccess(String message);
        void onError(String message);
    }

    // Printer listener registration
    public void registerListener(PrinterListener listener) {
        this.listener = listener;
    }

    public void connect(PrinterCallback callback) {
        // Bound to the main looper, so the connect callback runs on the main thread. Message codes
        // other than the three handled produce no call.
        Handler connectHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // 101: connected, 102: connection failed, 103: closed
                switch (msg.what) {
                    case 101:
                        callback.onSuccess(buildJsonMessage("1", "打印机连接成功"));
                        break;
                    case 102:
                        callback.onError(buildJsonMessage("-1", "打印机连接失败"));
                        break;
                    // Closing is reported through onSuccess with code "0", so callers tell a close
                    // apart from a connect ("1") only by the code.
                    case 103:
                        callback.onSuccess(buildJsonMessage("0", "打印机关闭成功"));
                        break;
                }
            }
        };

        // Print results go to the listener from registerListener, not to the connect callback, and
        // are dropped while no listener is registered. Failures use negative codes, finished label
        // preparation uses "0" and a finished print uses "1". Results not listed produce no call.
        OnPrintListener printListener = (result, printerStatus, what) -> {
            if (listener == null) return;
            switch (result) {
                case NO_CONTENT:
                    listener.onError(buildJsonMessage("-1", "打印内容为空"));
                    break;
                case PRINTER_CLOSED:
                    listener.onError(buildJsonMessage("-2", "打印机已关闭"));
                    break;
                case SEND_DATA_FAILED:
                    listener.onError(buildJsonMessage("-3", "发送数据至打印机失败"));
                    break;
                case NO_PAPER:
                    listener.onError(buildJsonMessage("-4", "打印机缺纸"));
                    break;
                case PRINT_FAILED:
                    listener.onError(buildJsonMessage("-5", "打印失败！错误码：" + printerStatus));
                    break;
                case BLACK_FLAG_NOT_FOUND:
                    listener.onError(buildJsonMessage("-6", "未检测到标签间隔"));
                    break;
                case PREPARE_LABEL_PRINTER_CLOSED:
                    listener.onError(buildJsonMessage("-7", "准备打标签，打印机已关闭"));
                    break;
                case PREPARE_LABEL_SEND_DATA_FAILED:
                    listener.onError(buildJsonMessage("-8", "准备打标签，发送数据至打印机失败"));
                    break;
                case PREPARE_LABEL_NO_PAPER:
                    listener.onError(buildJsonMessage("-9", "准备打标签，打印机缺纸"));
                    break;
                case PREPARE_LABEL_BLACK_FLAG_NOT_FOUND:
                    listener.onError(buildJsonMessage("-10", "准备打标签，未检测到标签间隔"));
                    break;
                case PREPARE_LABEL_FAILED:
                    // The Java literal holds a backslash followed by n, and buildJsonMessage
                    // inserts it unescaped, so a JSON parser reads it as a newline.
                    listener.onError(buildJsonMessage("-11", "准备打标签，失败！\\n错误码：" + printerStatus));
                    break;
                case PREPARE_LABEL_OK:
                    listener.onSuccess(buildJsonMessage("0", "准备打标签，完成"));
                    break;
                case PRINT_OK:
                    listener.onSuccess(buildJsonMessage("1", "打印完成"));
                    break;
            }
        };

        Printer.connect(this.context, connectHandler, printListener);
    }

    public void prepareToPrintLabel() {
        Printer.prepareToPrintLabel();
    }

    public void printTextNormal(String content, int top, int concentration) {
        TextData textData = new TextData(content, concentration, 0, 0,
                false, false, false, false);
        // Apart from the title, this differs from printTextLabel only in using the Printer.print
        // overload with the extra 0 argument.
        Printer.print(textData, top, 0, "文本打印(小票)", true);
    }

    public void printTextLabel(String content, int top, int concentration) {
        TextData textData = new TextData(content, concentration, 0, 0,
                false, false, false, false);
        Printer.print(textData, top, "文本打印(标签)", true);
    }

    public void printBarcodeLabel(String content, int top, int concentration) {
        // Differs from printQrCodeLabel only in the 300 by 200 size and the final argument 1.
        Bitmap bitmap = BarcodeCreater.createBarcode(this.context, content, 300, 200, true, 1);
        BitmapData bitmapData = new BitmapData(bitmap, concentration, true);
        Printer.print(bitmapData, top, "条码打印", true);
    }

    public void printQrCodeLabel(String content, int top, int concentration) {
        Bitmap bitmap = BarcodeCreater.createBarcode(context, content, 250, 250, true, 2);
        BitmapData bitmapData = new BitmapData(bitmap, concentration, true);
        Printer.print(bitmapData, top, "二维码打印", true);
    }

    public void close() {
        Printer.close(context);
    }

    /**
     * Builds the JSON by plain concatenation and inserts both values as given, with no escaping;
     * for example ("1", "done") gives {"code":"1","message":"done"}.
     */
    private String buildJsonMessage(String code, String message) {
        return "{\"code\":\"" + code + "\",\"message\":\"" + message + "\"}";
    }
}
