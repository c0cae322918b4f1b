package com.lanvodex.printer;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A printer model of the catalogue. Printers are registered with one of these model names.
 */
@DatabaseTable(tableName = PrinterInfo.PRINTER_INFO_TABLE_NAME)
public class PrinterInfo {
	public static final String PRINTER_INFO_TABLE_NAME = "PRINTER_INFO";
	public static final String COL_MODEL_NAME = "modelName";
	public static final String COL_FIRMWARE = "firmware";

	@DatabaseField(columnName = COL_MODEL_NAME, id = true)
	String modelName;

	@DatabaseField(columnName = COL_FIRMWARE)
	String firmware;

	public PrinterInfo() {}

	public PrinterInfo(String modelName, String firmware) {
		this.modelName = modelName;
		this.firmware = firmware;
	}

	public String getModelName() {return modelName;}
}
