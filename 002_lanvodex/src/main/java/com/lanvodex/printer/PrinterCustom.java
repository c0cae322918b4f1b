package com.lanvodex.printer;

import com.lanvodex.database.DatabaseInit;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Base64;

/**
 * A printer model defined by the user on the server and pushed to the device. The whole definition
 * is kept as JSON.
 */
@DatabaseTable(tableName = PrinterCustom.PRINTER_CUSTOM_TABLE_NAME)
public class PrinterCustom {
	public static final String PRINTER_CUSTOM_TABLE_NAME = "PRINTER_CUSTOM";
	public static final String COL_ID = "id";
	public static final String COL_MODEL_NAME = "modelName";
	public static final String COL_JSON = "json";

	@DatabaseField(columnName = COL_ID, id = true)
	String id;

	@DatabaseField(columnName = COL_MODEL_NAME)
	String modelName;

	@DatabaseField(columnName = COL_JSON, columnDefinition = "TEXT")
	String json;

	public PrinterCustom() {}

	public PrinterCustom(String id, String modelName, String json) {
		this.id = id;
		this.modelName = modelName;
		this.json = json;
	}

	public String getModelName() {return modelName;}

	/**
	 * Stores the custom printers pushed by the server. The content is Base64 of a UTF-8 JSON array
	 * [{"id": .., "modelName": .., ...}]; each entry is created or replaced by its id.
	 *
	 * @return the reply text
	 */
	public static String updateCustomPrinter(String content) throws IOException, SQLException {
		JsonArray printers;
		try {
			String json = new String(Base64.getDecoder().decode(content), StandardCharsets.UTF_8);
			printers = JsonParser.parseString(json).getAsJsonArray();
		} catch (IllegalArgumentException | IllegalStateException | JsonParseException e) {
			throw new IOException("Invalid custom printer content", e);
		}
		for (JsonElement element : printers) {
			JsonObject printer = element.getAsJsonObject();
			DatabaseInit.printerCustomDao.createOrUpdate(new PrinterCustom(printer.get("id").getAsString(),
					printer.get("modelName").getAsString(), printer.toString()));
		}
		return printers.size() + " custom printer(s) updated at Device";
	}
}
