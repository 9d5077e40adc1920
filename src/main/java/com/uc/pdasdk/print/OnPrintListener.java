/*
 * Printer reports each outcome as one enum value; PrinterTest sees one PRINT_OK per print, none
 * for a failed connect, and a label print's result only later, from another thread.
 */
package com.uc.pdasdk.print;

/**
 * Told every result of Printer's calls; printerStatus holds the printer's answer when it was not
 * understood, and what names the step that gave the result.
 */
public interface OnPrintListener {
	void onResult(PrintResult result, String printerStatus, String what);

	enum PrintResult {
		NO_CONTENT,
		PRINTER_CLOSED,
		SEND_DATA_FAILED,
		NO_PAPER,
		PRINT_FAILED,
		BLACK_FLAG_NOT_FOUND,
		PREPARE_LABEL_PRINTER_CLOSED,
		PREPARE_LABEL_SEND_DATA_FAILED,
		PREPARE_LABEL_NO_PAPER,
		PREPARE_LABEL_BLACK_FLAG_NOT_FOUND,
		PREPARE_LABEL_FAILED,
		PREPARE_LABEL_OK,
		PRINT_OK
	}
}
