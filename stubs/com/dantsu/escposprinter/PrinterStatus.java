// Stand-in for the DantSu ESC/POS printer library (com.dantsu.escposprinter), which no registry
// serves: the printer state that EscPosPrinter.getPrinterStatus reads with DLE EOT.
package com.dantsu.escposprinter;

public enum PrinterStatus {
    OK,
    OFFLINE,
    COVER_IS_OPEN,
    PAPER_FED_WITH_DIAG_BUTTON,
    PRINTING_STOPPED_DUE_TO_PAPER_END,
    ERROR,
    RECEIVING_STATUS_TIMEOUT_EXCEED
}
