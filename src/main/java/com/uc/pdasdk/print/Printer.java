/*
 * Drives a printer through a single static PrinterInstance. connect opens the connection, powers
 * the device up, reads its firmware version, and keeps the listener; close powers it down and
 * drops the instance. Each print overload runs one job under a shared lock as a chain of steps:
 * paper check, top feed, print, then trailing feed or label moves. Most paper and print steps send
 * a command with sendByteData and then wait in readFeedback for a fixed-length reply, which is
 * compared with an ANS_ pattern. A failing step reports its own result and stops the chain. All
 * results go through onResultSafely, which hands them to the listener on the main thread.
 */
package com.uc.pdasdk.print;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.uc.pdasdk.utils.UsefulUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

import roco.iot.sdk.PrinterInstance;

/**
 * The instance is created only inside connect and held in the static printer field; every public
 * method is static and goes through that field.
 */
public class Printer extends PrinterInstance {
    
    private static final String NODE_POWER_CTRL = "";
    private static final String VALUE_POWER_ON = "13 1 1";
    private static final String VALUE_POWER_OFF = "13 1 0";
    private static final Intent INTENT_MCU_POWER_ON = new Intent("com.gpiou.update.printer.high");
    private static final Intent INTENT_MCU_POWER_OFF = new Intent("");
    /**
     * Title of prepareToPrintLabel jobs; firstCheckPaper, movePaper and sendByteData test titles
     * against it to pick the PREPARE_LABEL_ variants of results.
     */
    private static final String FLAG_PREPARE_LABEL = "prepareToPrintLabel";
    private static final byte[] CMD_GET_FIRMWARE_VERSION = new byte[]{0x10, 0x00};
    private static final byte[] CMD_CHECK_PAPER = new byte[]{0x10, 0x04, 0x04};
    private static final byte[] CMD_FORWARD_PAPER_4 = new byte[]{0x1b, 0x4a, 4};
    private static final byte[] CMD_INIT = new byte[]{0x1b, 0x40};
    private static final byte[] CMD_TEAR_LABEL = new byte[]{0x1d, 0x0c};
    private static final byte[] CMD_SECOND_BACK_PAPER = new byte[]{0x1b, 0x4b, 4};
    /**
     * One-byte replies to CMD_CHECK_PAPER, read in firstCheckPaper.
     */
    private static final byte[] ANS_HAS_PAPER = new byte[]{0x00};
    private static final byte[] ANS_NO_PAPER = new byte[]{0x01};
    /**
     * Replies are matched whole with Arrays.equals, trailing line break included, so readFeedback
     * must be asked for their exact length: 6 bytes for the paper-move and tear replies, 7 for the
     * text and bitmap replies.
     */
    private static final byte[] ANS_BACK_PAPER_OK = new byte[]{'B', 'P', 'O', 'K', '\r', '\n'};
    private static final byte[] ANS_FORWARD_PAPER_OK = new byte[]{'F', 'P', 'O', 'K', '\r', '\n'};
    private static final byte[] ANS_FORWARD_PAPER_NO_PAPER = new byte[]{'F', 'P', 'N', 'P', '\r', '\n'};
    private static final byte[] ANS_PRINT_TEXT_OK = new byte[]{'T', 'X', 'T', 'O', 'K', '\r', '\n'};
    private static final byte[] ANS_PRINT_TEXT_NO_PAPER = new byte[]{'T', 'X', 'T', 'N', 'P', '\r', '\n'};
    private static final byte[] ANS_PRINT_BMP_OK = new byte[]{'B', 'M', 'P', 'O', 'K', '\r', '\n'};
    private static final byte[] ANS_PRINT_BMP_NO_PAPER = new byte[]{'B', 'M', 'P', 'N', 'P', '\r', '\n'};
    private static final byte[] ANS_TEAR_LABEL_OK = new byte[]{'T', 'L', 'O', 'K', '\r', '\n'};
    private static final byte[] ANS_TEAR_LABEL_NO_PAPER = new byte[]{'T', 'L', 'N', 'P', '\r', '\n'};
    private static final byte[] ANS_BLACK_FLAG_NOT_FOUND = new byte[]{'T', 'L', 'N', 'B', '\r', '\n'};
    /**
     * Top offsets at which movePaper moves nothing, for normal jobs (type 1) and label jobs (type
     * 4). Smaller offsets move paper back and larger ones move it forward.
     */
    public static final int TOP_NO_ACTION_NORMAL = 64;
    public static final int TOP_NO_ACTION_LABEL = 52;
    public static final int CONCENTRATION_DEFAULT = 8;
    /**
     * Used when connect gets a null listener; it logs the two closed-printer results and ignores
     * every other result.
     */
    private static final OnPrintListener LISTENER_DEFAULT = (result, printerStatus, what) -> {
        if (result == OnPrintListener.PrintResult.PRINTER_CLOSED || result == OnPrintListener.PrintResult.PREPARE_LABEL_PRINTER_CLOSED) {
            Log.e("Printer", "printer is not connected!");
        }
    };
    /**
     * Set by connect and cleared by close or by a failed open; while it is null, print and
     * prepareToPrintLabel report a closed printer.
     */
    private static Printer printer;
    /**
     * Chosen in connect from the firmware version; decides which charset getBytes uses for text.
     */
    private static boolean needUTF8;
    private static OnPrintListener listener = LISTENER_DEFAULT;
    /**
     * Holds the latest reply and is shared by every step. sendByteData also overwrites it, so it
     * means something only right after the read that filled it, under lock.
     */
    private static byte[] feedback;
    /**
     * Serialises connect's version query and whole print jobs, so their commands and replies
     * cannot interleave on one connection.
     */
    private static final Object lock = new Object();
    /**
     * Bound to the main looper; onResultSafely posts listener calls made from worker threads
     * through it.
     */
    private static final Handler CALLBACK_FOR_CHILD_THREAD = new Handler(Looper.getMainLooper());

    /**
     * Private so that instances come only from connect; the handler is passed on to
     * PrinterInstance.
     */
    private Printer(Handler handler) {
        super(new File(""), 115200, handler);
    }

    /**
     * A first call opens and powers up the printer. Later calls with a live printer skip straight
     * to replacing the listener.
     */
    public static void connect(Context context, Handler handler, OnPrintListener onPrintListener) {
        if (printer == null) {
            printer = new Printer(handler);
            // If the open does not leave the printer connected, the instance is discarded and the
            // method returns before the listener is set, so the earlier listener stays.
            printer.openConnection();
            if (printer.isConnected()) {
                // Powering on is followed by a 600 ms wait before the first command is sent.
                writeNode(NODE_POWER_CTRL, VALUE_POWER_ON);
                UsefulUtils.delay(600);
                synchronized (lock) {
                    // The version reply is read as 7 bytes within 100 ms, and its line break is
                    // stripped before the comparison. A failed send or a missing reply leaves
                    // needUTF8 false.
                    if (sendByteData(CMD_GET_FIRMWARE_VERSION, "getFirmwareVersion")) {
                        if ((feedback = readFeedback(7, 100, "getFirmwareVersion")) != null) {
                            String firmwareVersion = new String(feedback).replaceAll("\r\n", "");
                            Log.i("FirmwareVersion", firmwareVersion);
                            needUTF8 = firmwareVersion.compareTo("") > 0;
                        } else {
                            needUTF8 = false;
                        }
                    } else {
                        needUTF8 = false;
                    }
                }
            } else {
                printer = null;
                return;
            }
        }
        // A null listener restores LISTENER_DEFAULT.
        listener = onPrintListener == null ? LISTENER_DEFAULT : onPrintListener;
    }

    /**
     * Powers down before closing. A job that reaches printer after this sees null and reports
     * PRINTER_CLOSED through its NullPointerException handler.
     */
    public static void close(Context context) {
        if (printer != null) {
            writeNode(NODE_POWER_CTRL, VALUE_POWER_OFF);
            printer.closeConnection();
            printer = null;
        }
    }

    /**
     * Errors are printed and swallowed, so connect and close carry on whether or not the write
     * worked.
     */
    private static void writeNode(String path, String value) {
        try (FileWriter writer = new FileWriter(path)) {
            writer.write(value);
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Normal-paper text job. top sets the start offset (movePaper type 1) and leaving sets the
     * extra feed after printing (type 2).
     */
    public static void print(TextData td, int top, int leaving, String title, boolean isSync) {
        // Content is checked before the printer, so an empty job on a closed printer reports
        // NO_CONTENT.
        if (td.text == null || td.text.isEmpty()) {
            onResultSafely(OnPrintListener.PrintResult.NO_CONTENT, "", title);
            return;
        }
        if (printer == null) {
            onResultSafely(OnPrintListener.PrintResult.PRINTER_CLOSED, "", title);
            return;
        }
        // Steps are chained with &&, so the first failed step skips the rest. That step has
        // already reported its own result, and PRINT_OK is reported only when all four steps
        // succeed.
        Runnable runnable = () -> {
            try {
                synchronized (lock) {
                    boolean ans = firstCheckPaper(title);
                    ans = ans && movePaper(1, top, leaving, title);
                    ans = ans && printText(td, title);
                    ans = ans && movePaper(2, top, leaving, title);
                    if (ans) {
                        onResultSafely(OnPrintListener.PrintResult.PRINT_OK, "", title);
                    }
                }
            } catch (NullPointerException e) {
                onResultSafely(OnPrintListener.PrintResult.PRINTER_CLOSED, "", title + " when got lock");
                e.printStackTrace();
            }
        };
        // With isSync true the job runs on a new thread and this call returns at once. With false
        // it runs on the calling thread and blocks until each reply arrives or times out.
        if (isSync) {
            new Thread(runnable).start();
        } else {
            runnable.run();
        }
    }

    /**
     * Same sequence as the text job, with printBmp as the print step. Only a null bitmap counts as
     * no content here; a bitmap that yields no print bytes is reported later by printBmp.
     */
    public static void print(BitmapData bd, int top, int leaving, String title, boolean isSync) {
        if (bd.bitmap == null) {
            onResultSafely(OnPrintListener.PrintResult.NO_CONTENT, "", title);
            return;
        }
        if (printer == null) {
            onResultSafely(OnPrintListener.PrintResult.PRINTER_CLOSED, "", title);
            return;
        }
        Runnable runnable = () -> {
            try {
                synchronized (lock) {
                    boolean ans = firstCheckPaper(title);
                    ans = ans && movePaper(1, top, leaving, title);
                    ans = ans && printBmp(bd, title);
                    ans = ans && movePaper(2, top, leaving, title);
                    if (ans) {
                        onResultSafely(OnPrintListener.PrintResult.PRINT_OK, "", title);
                    }
                }
            } catch (NullPointerException e) {
                onResultSafely(OnPrintListener.PrintResult.PRINTER_CLOSED, "", title + " when got lock");
                e.printStackTrace();
            }
        };
        if (isSync) {
            new Thread(runnable).start();
        } else {
            runnable.run();
        }
    }

    /**
     * Same sequence, with printMixed printing the list items in order. An empty list reports
     * NO_CONTENT.
     */
    public static void print(MixedData md, int top, int leaving, String title, boolean isSync) {
        if (md.dataList.size() == 0) {
            onResultSafely(OnPrintListener.PrintResult.NO_CONTENT, "", title);
            return;
        }
        if (printer == null) {
            onResultSafely(OnPrintListener.PrintResult.PRINTER_CLOSED, "", title);
            return;
        }
        Runnable runnable = () -> {
            try {
                synchronized (lock) {
                    boolean ans = firstCheckPaper(title);
                    ans = ans && movePaper(1, top, leaving, title);
                    ans = ans && printMixed(md, title);
                    ans = ans && movePaper(2, top, leaving, title);
                    if (ans) {
                        onResultSafely(OnPrintListener.PrintResult.PRINT_OK, "", title);
                    }
                }
            } catch (NullPointerException e) {
                onResultSafely(OnPrintListener.PrintResult.PRINTER_CLOSED, "", title + " when got lock");
                e.printStackTrace();
            }
        };
        if (isSync) {
            new Thread(runnable).start();
        } else {
            runnable.run();
        }
    }

    /**
     * Runs on the calling thread: checks paper, then tears to the next label with movePaper type
     * 3. The results come as PREPARE_LABEL_ variants because the title is FLAG_PREPARE_LABEL.
     */
    public static void prepareToPrintLabel() {
        String title = FLAG_PREPARE_LABEL;
        if (printer == null) {
            onResultSafely(OnPrintListener.PrintResult.PREPARE_LABEL_PRINTER_CLOSED, "", title);
            return;
        }
        try {
            synchronized (lock) {
                boolean ans = firstCheckPaper(title);
                ans = ans && movePaper(3, 0, 0, title);
                if (ans) {
                    onResultSafely(OnPrintListener.PrintResult.PREPARE_LABEL_OK, "", title);
                }
            }
        } catch (NullPointerException e) {
            onResultSafely(OnPrintListener.PrintResult.PREPARE_LABEL_PRINTER_CLOSED, "", title + " when got lock");
            e.printStackTrace();
        }
    }

    /**
     * Label text job with no leaving parameter. The top feed uses type 4 measured against
     * TOP_NO_ACTION_LABEL. After printing, it does a fixed back move (type 5) and then a tear
     * (type 6).
     */
    public static void print(TextData td, int top, String title, boolean isSync) {
        if (td.text == null || td.text.isEmpty()) {
            onResultSafely(OnPrintListener.PrintResult.NO_CONTENT, "", title);
            return;
        }
        if (printer == null) {
            onResultSafely(OnPrintListener.PrintResult.PRINTER_CLOSED, "", title);
            return;
        }
        Runnable runnable = () -> {
            try {
                synchronized (lock) {
                    boolean ans = firstCheckPaper(title);
                    ans = ans && movePaper(4, top, 0, title);
                    ans = ans && printText(td, title);
                    ans = ans && movePaper(5, top, 0, title);
                    ans = ans && movePaper(6, top, 0, title);
                    if (ans) {
                        onResultSafely(OnPrintListener.PrintResult.PRINT_OK, "", title);
                    }
                }
            } catch (NullPointerException e) {
                onResultSafely(OnPrintListener.PrintResult.PRINTER_CLOSED, "", title + " when got lock");
                e.printStackTrace();
            }
        };
        if (isSync) {
            new Thread(runnable).start();
        } else {
            runnable.run();
        }
    }

    /**
     * Label bitmap job; same steps as the label text job, with printBmp as the print step.
     */
    public static void print(BitmapData bd, int top, String title, boolean isSync) {
        if (bd.bitmap == null) {
            onResultSafely(OnPrintListener.PrintResult.NO_CONTENT, "", title);
            return;
        }
        if (printer == null) {
            onResultSafely(OnPrintListener.PrintResult.PRINTER_CLOSED, "", title);
            return;
        }
        Runnable runnable = () -> {
            try {
                synchronized (lock) {
                    boolean ans = firstCheckPaper(title);
                    ans = ans && movePaper(4, top, 0, title);
                    ans = ans && printBmp(bd, title);
                    ans = ans && movePaper(5, top, 0, title);
                    ans = ans && movePaper(6, top, 0, title);
                    if (ans) {
                        onResultSafely(OnPrintListener.PrintResult.PRINT_OK, "", title);
                    }
                }
            } catch (NullPointerException e) {
                onResultSafely(OnPrintListener.PrintResult.PRINTER_CLOSED, "", title + " when got lock");
                e.printStackTrace();
            }
        };
        if (isSync) {
            new Thread(runnable).start();
        } else {
            runnable.run();
        }
    }

    /**
     * Label mixed job; same steps as the label text job, with printMixed as the print step.
     */
    public static void print(MixedData md, int top, String title, boolean isSync) {
        if (md.dataList.size() == 0) {
            onResultSafely(OnPrintListener.PrintResult.NO_CONTENT, "", title);
            return;
        }
        if (printer == null) {
            onResultSafely(OnPrintListener.PrintResult.PRINTER_CLOSED, "", title);
            return;
        }
        Runnable runnable = () -> {
            try {
                synchronized (lock) {
                    boolean ans = firstCheckPaper(title);
                    ans = ans && movePaper(4, top, 0, title);
                    ans = ans && printMixed(md, title);
                    ans = ans && movePaper(5, top, 0, title);
                    ans = ans && movePaper(6, top, 0, title);
                    if (ans) {
                        onResultSafely(OnPrintListener.PrintResult.PRINT_OK, "", title);
                    }
                }
            } catch (NullPointerException e) {
                onResultSafely(OnPrintListener.PrintResult.PRINTER_CLOSED, "", title + " when got lock");
                e.printStackTrace();
            }
        };
        if (isSync) {
            new Thread(runnable).start();
        } else {
            runnable.run();
        }
    }

    /**
     * Waits up to 1 s for the one-byte paper reply. A missing or unexpected reply is reported as a
     * failure with the bytes as status, for example "null" when nothing arrived.
     */
    private static boolean firstCheckPaper(String title) {
        String checkTitle = title + " firstCheckPaper";
        boolean ans = sendByteData(CMD_CHECK_PAPER, checkTitle);
        if (ans) {
            feedback = readFeedback(1, 1000, checkTitle);
            boolean prepareToPrintLabel = Objects.equals(title, FLAG_PREPARE_LABEL);
            if (Arrays.equals(feedback, ANS_NO_PAPER)) {
                onResultSafely(prepareToPrintLabel ? OnPrintListener.PrintResult.PREPARE_LABEL_NO_PAPER : OnPrintListener.PrintResult.NO_PAPER, "", checkTitle);
                return false;
            } else if (Arrays.equals(feedback, ANS_HAS_PAPER)) {
                return true;
            } else {
                onResultSafely(prepareToPrintLabel ? OnPrintListener.PrintResult.PREPARE_LABEL_FAILED : OnPrintListener.PrintResult.PRINT_FAILED, Arrays.toString(feedback), checkTitle);
                return false;
            }
        }
        // Reached only when the send failed, which sendByteData has already reported.
        return ans;
    }

    // type: 1 top feed, 2 trailing feed, 3/6 tear label, 4 label top feed, 5 second back feed
    private static boolean movePaper(int type, int top, int leaving, String title) {
        // prefix keeps the caller's title. title grows with step details for logging, while the
        // follow-up title and the label check need the original.
        String prefix = title;
        byte dis;
        switch (type) {
            case 1:
                // Normal top is clamped to 8..304 and compared with 64. Example: top 20 gives dis
                // 64 + 4 - 20 = 48, so the printer moves back 48 and then forward 4, a net 44
                // back, which equals 64 - 20.
                top = top <= 8 ? 8 : Math.min(top, 304);
                if (top == TOP_NO_ACTION_NORMAL) {
                    return true;
                } else if (top < TOP_NO_ACTION_NORMAL) {
                    dis = (byte) (TOP_NO_ACTION_NORMAL + 4 - top);
                    title += " setTop " + top + " backPaper " + dis;
                    if (sendByteData(new byte[]{0x1b, 0x4b, dis}, title)) {
                        if (Arrays.equals(feedback = readFeedback(6, 2000, title), ANS_BACK_PAPER_OK)) {
                            title = prefix + " setTop " + top + " forwardPaper 4";
                            if (sendByteData(CMD_FORWARD_PAPER_4, title)) {
                                if (Arrays.equals(feedback = readFeedback(6, 1000, title), ANS_FORWARD_PAPER_NO_PAPER)) {
                                    onResultSafely(OnPrintListener.PrintResult.NO_PAPER, "", title);
                                    return false;
                                } else if (Arrays.equals(feedback, ANS_FORWARD_PAPER_OK)) {
                                    return true;
                                } else {
                                    onResultSafely(OnPrintListener.PrintResult.PRINT_FAILED, Arrays.toString(feedback), title);
                                }
                            }
                            // Reached after a failed forward send or an unexpected forward reply;
                            // both were already reported.
                            return false;
                        } else {
                            onResultSafely(OnPrintListener.PrintResult.PRINT_FAILED, Arrays.toString(feedback), title);
                        }
                    }
                    return false;
                } else {
                    // Example: top 100 forwards 36. The clamp keeps dis at most 304 - 64 = 240,
                    // which is sent as the byte 0xF0.
                    dis = (byte) (top - TOP_NO_ACTION_NORMAL);
                    title += " setTop " + top + " forwardPaper " + dis;
                    if (sendByteData(new byte[]{0x1b, 0x4a, dis}, title)) {
                        if (Arrays.equals(feedback = readFeedback(6, 3000, title), ANS_FORWARD_PAPER_NO_PAPER)) {
                            onResultSafely(OnPrintListener.PrintResult.NO_PAPER, "", title);
                            return false;
                        } else if (Arrays.equals(feedback, ANS_FORWARD_PAPER_OK)) {
                            return true;
                        } else {
                            onResultSafely(OnPrintListener.PrintResult.PRINT_FAILED, Arrays.toString(feedback), title);
                        }
                    }
                    return false;
                }
            case 2:
                // The trailing feed is clamped to 0..248, and 0 or a negative leaving skips the
                // step. Example: leaving 300 sends 248.
                dis = (byte) (leaving <= 0 ? 0 : Math.min(leaving, 248));
                if (dis == 0) {
                    return true;
                }
                title += " forwardMorePaper " + dis;
                if (sendByteData(new byte[]{0x1b, 0x4a, dis}, title)) {
                    if (Arrays.equals(feedback = readFeedback(6, 3000, title), ANS_FORWARD_PAPER_NO_PAPER)) {
                        onResultSafely(OnPrintListener.PrintResult.NO_PAPER, "", title);
                        return false;
                    } else if (Arrays.equals(feedback, ANS_FORWARD_PAPER_OK)) {
                        return true;
                    } else {
                        onResultSafely(OnPrintListener.PrintResult.PRINT_FAILED, Arrays.toString(feedback), title);
                    }
                }
                return false;
            // Types 3 and 6 share the tear, which waits up to 5 s. A TLNB reply maps to
            // BLACK_FLAG_NOT_FOUND. The PREPARE_LABEL_ check uses prefix because title now ends in
            // " tearLabel".
            case 3:
            case 6:
                title += " tearLabel";
                if (sendByteData(CMD_TEAR_LABEL, title)) {
                    feedback = readFeedback(6, 5000, title);
                    boolean prepareToPrintLabel = Objects.equals(prefix, FLAG_PREPARE_LABEL);
                    if (Arrays.equals(feedback, ANS_TEAR_LABEL_NO_PAPER)) {
                        onResultSafely(prepareToPrintLabel ? OnPrintListener.PrintResult.PREPARE_LABEL_NO_PAPER : OnPrintListener.PrintResult.NO_PAPER, "", title);
                        return false;
                    } else if (Arrays.equals(feedback, ANS_BLACK_FLAG_NOT_FOUND)) {
                        onResultSafely(prepareToPrintLabel ? OnPrintListener.PrintResult.PREPARE_LABEL_BLACK_FLAG_NOT_FOUND : OnPrintListener.PrintResult.BLACK_FLAG_NOT_FOUND, "", title);
                        return false;
                    } else if (Arrays.equals(feedback, ANS_TEAR_LABEL_OK)) {
                        return true;
                    } else {
                        onResultSafely(prepareToPrintLabel ? OnPrintListener.PrintResult.PREPARE_LABEL_FAILED : OnPrintListener.PrintResult.PRINT_FAILED, Arrays.toString(feedback), title);
                    }
                }
                return false;
            case 4:
                // Label top is clamped to 4..300 and compared with 52, in the same way as type 1.
                // Top 10 moves back 52 + 4 - 10 = 46 and then forward 4, a net 42 back. Top 300
                // moves forward 248.
                top = top <= 4 ? 4 : Math.min(top, 300);
                if (top == TOP_NO_ACTION_LABEL) {
                    return true;
                } else if (top < TOP_NO_ACTION_LABEL) {
                    dis = (byte) (TOP_NO_ACTION_LABEL + 4 - top);
                    title += " setTop " + top + " backPaper " + dis;
                    if (sendByteData(new byte[]{0x1b, 0x4b, dis}, title)) {
                        if (Arrays.equals(feedback = readFeedback(6, 2000, title), ANS_BACK_PAPER_OK)) {
                            title = prefix + " setTop " + top + " forwardPaper 4";
                            if (sendByteData(CMD_FORWARD_PAPER_4, title)) {
                                if (Arrays.equals(feedback = readFeedback(6, 1000, title), ANS_FORWARD_PAPER_NO_PAPER)) {
                                    onResultSafely(OnPrintListener.PrintResult.NO_PAPER, "", title);
                                    return false;
                                } else if (Arrays.equals(feedback, ANS_FORWARD_PAPER_OK)) {
                                    return true;
                                } else {
                                    onResultSafely(OnPrintListener.PrintResult.PRINT_FAILED, Arrays.toString(feedback), title);
                                    return false;
                                }
                            }
                        } else {
                            onResultSafely(OnPrintListener.PrintResult.PRINT_FAILED, Arrays.toString(feedback), title);
                            return false;
                        }
                    }
                    return false;
                } else {
                    dis = (byte) (top - TOP_NO_ACTION_LABEL);
                    title += " setTop " + top + " forwardPaper " + dis;
                    if (sendByteData(new byte[]{0x1b, 0x4a, dis}, title)) {
                        if (Arrays.equals(feedback = readFeedback(6, 3000, title), ANS_FORWARD_PAPER_NO_PAPER)) {
                            onResultSafely(OnPrintListener.PrintResult.NO_PAPER, "", title);
                            return false;
                        } else if (Arrays.equals(feedback, ANS_FORWARD_PAPER_OK)) {
                            return true;
                        } else {
                            onResultSafely(OnPrintListener.PrintResult.PRINT_FAILED, Arrays.toString(feedback), title);
                            return false;
                        }
                    }
                    return false;
                }
            // Fixed back move of 4 via CMD_SECOND_BACK_PAPER; only a BPOK reply counts as success.
            case 5:
                title += " secondBackPaper";
                if (sendByteData(CMD_SECOND_BACK_PAPER, title)) {
                    if (Arrays.equals(feedback = readFeedback(6, 2000, title), ANS_BACK_PAPER_OK)) {
                        return true;
                    } else {
                        onResultSafely(OnPrintListener.PrintResult.PRINT_FAILED, Arrays.toString(feedback), title);
                    }
                }
                return false;
        }
        // Any other type value returns false without reporting a result.
        return false;
    }

    /**
     * Sends CMD_INIT and then the style settings from td. The && chain stops at the first failed
     * send, which sendByteData has reported. The text reply is awaited for up to 10 s.
     */
    private static boolean printText(TextData td, String title) {
        title += " printText";
        if (sendByteData(CMD_INIT, title + " init") &&
                setConcentration(td.concentration, title) &&
                setAlign(td.align, title) &&
                setLineHeight(td.lineHeight, title) &&
                setPrintMode(td.isBold, td.isDoubleHeight, td.isDoubleWidth, td.isUnderLine, title)) {
            // getBytes encodes the text as UTF-8 or in the other charset, depending on needUTF8.
            if (sendByteData(getBytes(td.text), title)) {
                if (Arrays.equals(feedback = readFeedback(7, 10000, title), ANS_PRINT_TEXT_NO_PAPER)) {
                    onResultSafely(OnPrintListener.PrintResult.NO_PAPER, "", title);
                    return false;
                } else if (Arrays.equals(feedback, ANS_PRINT_TEXT_OK)) {
                    return true;
                } else {
                    onResultSafely(OnPrintListener.PrintResult.PRINT_FAILED, Arrays.toString(feedback), title);
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Sends the bitmap in the sections returned by getPrintBytes. After each section it waits up
     * to 15 s for BMPOK before sending the next, so a no-paper or bad reply stops the image
     * partway.
     */
    private static boolean printBmp(BitmapData bd, String title) {
        byte[][] printBytes = bd.getPrintBytes();
        if (printBytes == null) {
            onResultSafely(OnPrintListener.PrintResult.NO_CONTENT, "", title + "when getPrintBytes");
            return false;
        }
        title += " printBmp";
        if (sendByteData(CMD_INIT, title + " init") &&
                setConcentration(bd.concentration, title) &&
                setLeft(bd.left, title)
        ) {
            title += " section ";
            // ans starts false, so a bitmap with zero sections returns false without reporting
            // anything.
            boolean ans = false;
            int count = printBytes.length;
            for (int i = 0; i < count; i += 1) {
                String displayTitle = title + (i + 1) + "/" + count;
                if (ans = sendByteData(printBytes[i], displayTitle)) {
                    if (Arrays.equals(feedback = readFeedback(7, 15000, displayTitle), ANS_PRINT_BMP_NO_PAPER)) {
                        onResultSafely(OnPrintListener.PrintResult.NO_PAPER, "", displayTitle);
                        return false;
                    } else if (Arrays.equals(feedback, ANS_PRINT_BMP_OK)) {
                        continue;
                    } else {
                        onResultSafely(OnPrintListener.PrintResult.PRINT_FAILED, Arrays.toString(feedback), displayTitle);
                        return false;
                    }
                } else {
                    // The failed send was reported by sendByteData, and ans is already false here.
                    break;
                }
            }
            return ans;
        }
        return false;
    }

    /**
     * Prints the items in list order through printText or printBmp, each with its own reset and
     * settings, and stops at the first failure. Items of other types are skipped and leave ans
     * unchanged, so a list with no text or bitmap item returns false.
     */
    private static boolean printMixed(MixedData md, String title) {
        title += " printMixed part ";
        boolean ans = false;
        int count = md.dataList.size();
        for (int i = 0; i < count; i += 1) {
            String displayTitle = title + (i + 1) + "/" + count;
            Object data = md.dataList.get(i);
            if (data instanceof TextData) {
                if (ans = printText((TextData) data, displayTitle)) {
                    continue;
                }
                break;
            } else if (data instanceof BitmapData) {
                if (ans = printBmp((BitmapData) data, displayTitle)) {
                    continue;
                }
                break;
            }
        }
        return ans;
    }

    /**
     * Sends the level followed by a check byte XOR-ed with 0x72; level 8 gives 0x12 0x60 0x08
     * 0x7A. No reply is read for this or the other setting commands.
     */
    private static boolean setConcentration(int concentration, String title) {
        byte[] cc = new byte[]{0x12, 0x60, (byte) concentration, (byte) (0x72 ^ concentration)};
        title += " setConcentration " + concentration;
        return sendByteData(cc, title);
    }

    /**
     * Align 0 sends nothing and keeps what CMD_INIT set. The log label reads "center" for 1 and
     * "right" for any other non-zero value.
     */
    private static boolean setAlign(int align, String title) {
        if (align == 0) {
            return true;
        }
        byte[] cc = new byte[]{0x1b, 0x61, (byte) align};
        title += " setAlign " + (align == 1 ? "center" : "right");
        return sendByteData(cc, title);
    }

    /**
     * Line height 0 sends nothing and keeps what CMD_INIT set.
     */
    private static boolean setLineHeight(int lineHeight, String title) {
        if (lineHeight == 0) {
            return true;
        }
        byte[] ct = new byte[]{0x1b, 0x33, (byte) lineHeight};
        title += " setLineHeight " + lineHeight;
        return sendByteData(ct, title);
    }

    /**
     * Builds one mode byte from the flags: bold 0x08, double height 0x10, double width 0x20,
     * underline 0x80. For example, bold plus underline gives 0x88. With no flag set, nothing is
     * sent.
     */
    private static boolean setPrintMode(boolean bold, boolean doubleHeight, boolean doubleWidth, boolean underLine, String title) {
        byte[] ct = new byte[]{0x1b, 0x21, 0};
        title += " setPrintMode";
        if (bold) {
            ct[2] |= 8;
            title += " bold &";
        }
        if (doubleHeight) {
            ct[2] |= 0x10;
            title += " doubleHeight &";
        }
        if (doubleWidth) {
            ct[2] |= 0x20;
            title += " doubleWidth &";
        }
        if (underLine) {
            ct[2] |= 0x80;
            title += " underline &";
        }
        if (ct[2] == 0) {
            return true;
        } else {
            // Drops the trailing " &" left by the last flag.
            title = title.substring(0, title.length() - 2);
            return sendByteData(ct, title);
        }
    }

    /**
     * Sends left as two bytes, low byte first; left 300 gives 0x2C 0x01. Zero or negative sends
     * nothing.
     */
    private static boolean setLeft(int left, String title) {
        if (left > 0) {
            byte[] ct = new byte[]{0x1d, 0x4c, (byte) left, (byte) (left >> 8)};
            title += " setLeft " + left;
            return sendByteData(ct, title);
        }
        return true;
    }

    /**
     * Before sending, it does one read and logs whatever was pending, so leftover bytes are not
     * taken as this command's reply. This also overwrites feedback. A return of 1 from
     * PrinterInstance.sendByteData counts as success, and failures are reported here, so callers
     * just return false.
     */
    private static boolean sendByteData(byte[] printData, String title) {
        if ((feedback = printer.read()) != null) {
            Log.i("before " + title + ", read dirty", Arrays.toString(feedback));
        }
        boolean ans = printer.sendByteData(printData) == 1;
        if (printData.length <= 100) {
            Log.i(title + ", sent data is", Arrays.toString(printData));
        } else {
            Log.i(title + ", first 100 bytes is", Arrays.toString(printData));
        }
        if (ans) {
            Log.i(title, "send data to printer success");
        } else {
            Log.e(title, "send data to printer failed");
            // Uses startsWith because step titles grow suffixes, while a prepareToPrintLabel title
            // still begins with the flag.
            onResultSafely(
                    title.startsWith(FLAG_PREPARE_LABEL) ? OnPrintListener.PrintResult.PREPARE_LABEL_SEND_DATA_FAILED : OnPrintListener.PrintResult.SEND_DATA_FAILED
                    , "", title
            );
        }
        return ans;
    }

    /**
     * Polls printer.read in a busy loop until length bytes are collected or timeout ms pass. Bytes
     * beyond length in a chunk are dropped. Example: length 6 with two 4-byte chunks copies 4 and
     * then 2, and returns at once.
     */
    private static byte[] readFeedback(int length, int timeout, String title) {
        int readSize = 0;
        byte[] aPartOfFeedback;
        byte[] feedbackBytes = new byte[length];
        final long timeLimit = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() <= timeLimit) {
            if ((aPartOfFeedback = printer.read()) != null) {
                Log.i(title + " aPartOfFeedback", Arrays.toString(aPartOfFeedback));
                int count = Math.min(length - readSize, aPartOfFeedback.length);
                System.arraycopy(aPartOfFeedback, 0, feedbackBytes, readSize, count);
                readSize += count;
                if (readSize == length) {
                    Log.i(title + " feedback", Arrays.toString(feedbackBytes));
                    return feedbackBytes;
                }
            }
        }
        // On timeout, no bytes gives null and some bytes give a shorter array. Neither equals a
        // full-length ANS_ pattern, so callers treat both as failures.
        if (readSize == 0) {
            feedbackBytes = null;
        } else {
            aPartOfFeedback = new byte[readSize];
            System.arraycopy(feedbackBytes, 0, aPartOfFeedback, 0, readSize);
            feedbackBytes = aPartOfFeedback;
        }
        Log.e(title + " feedback", Arrays.toString(feedbackBytes));
        return feedbackBytes;
    }

    /**
     * When needUTF8 is false it uses the named charset, and falls back to the platform default if
     * that charset is unsupported.
     */
    private static byte[] getBytes(String message) {
        if (needUTF8) {
            return message.getBytes(StandardCharsets.UTF_8);
        }
        try {
            return message.getBytes("");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return message.getBytes();
    }

    /**
     * On the main thread the listener runs directly; other threads post the call to the main
     * looper. Listeners therefore run on the main thread, but a posted call may run after the job
     * has moved on, and it reads listener only when it runs.
     */
    private static void onResultSafely(OnPrintListener.PrintResult result, String printerStatus, String title) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener.onResult(result, printerStatus, title);
        } else {
            CALLBACK_FOR_CHILD_THREAD.post(() -> listener.onResult(result, printerStatus, title));
        }
        // printerStatus must be non-null, and it is added to the log only when it is non-empty.
        Log.i(title + " onResult", result.toString() + (printerStatus.equals("") ? printerStatus : (", printerStatus -> " + printerStatus)));
    }

}
