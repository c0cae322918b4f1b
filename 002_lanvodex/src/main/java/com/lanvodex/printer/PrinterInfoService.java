/*
 * Keeps the printer model catalogue in a database table and answers lookups by model name. init
 * must run first: it makes the static DAO, creates the table and fills it from the bundled model
 * resource, but only when the table has no rows, so a table that is already seeded never picks up
 * later changes to the resource. Both lookups also read the custom printer table held by
 * DatabaseInit, so a name in either table is found.
 */
package com.lanvodex.printer;

import com.lanvodex.database.DatabaseInit;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The printer model catalogue. It is seeded from printer-models.txt (one model per line,
 * "model name;firmware") when its table is empty; custom printers pushed by the server count as
 * models too.
 */
public class PrinterInfoService {

	private static final String MODELS_RESOURCE = "/printer-models.txt";
	/**
	 * Static and set only by init; the instance methods below read it, so calling them before init
	 * throws a NullPointerException.
	 */
	private static Dao<PrinterInfo, String> printerInfoDao;

	public static void init(ConnectionSource connSrc) throws SQLException {
		printerInfoDao = DaoManager.createDao(connSrc, PrinterInfo.class);
		TableUtils.createTableIfNotExists(connSrc, PrinterInfo.class);
		if (printerInfoDao.countOf() == 0) {
			for (PrinterInfo info : readModelsFile()) {
				// createIfNotExists looks the id up first, so a model name repeated in the file
				// does not fail on the id column and the first line with that name wins.
				printerInfoDao.createIfNotExists(info);
			}
		}
	}

	private static List<PrinterInfo> readModelsFile() throws SQLException {
		List<PrinterInfo> infos = new ArrayList<>();
		try (InputStream in = PrinterInfoService.class.getResourceAsStream(MODELS_RESOURCE)) {
			if (in == null) {
				throw new SQLException("Printer model file " + MODELS_RESOURCE + " is missing");
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) continue;
				// The limit of 2 keeps any further semicolons in the firmware text, and a line
				// with no semicolon gets an empty firmware, e.g. "X1" gives ("X1", "").
				String[] parts = line.split(";", 2);
				infos.add(new PrinterInfo(parts[0].trim(), parts.length > 1 ? parts[1].trim() : ""));
			}
		} catch (IOException e) {
			throw new SQLException("Cannot read printer model file " + MODELS_RESOURCE, e);
		}
		return infos;
	}

	/**
	 * @return the catalogue model, else the custom printer with that model name, else null
	 */
	public PrinterInfo getPrinterInfo(String model) throws SQLException {
		PrinterInfo info = printerInfoDao.queryForId(model);
		if (info != null) {
			return info;
		}
		// Custom printers carry no firmware here, so the result is a new, unsaved PrinterInfo with
		// an empty firmware and the first match's name.
		List<PrinterCustom> customs = DatabaseInit.printerCustomDao.queryForEq(PrinterCustom.COL_MODEL_NAME, model);
		if (!customs.isEmpty()) {
			return new PrinterInfo(customs.get(0).getModelName(), "");
		}
		return null;
	}

	public List<String> getAllModelNames() throws SQLException {
		List<String> names = new ArrayList<>();
		for (PrinterInfo info : printerInfoDao.queryForAll()) {
			names.add(info.getModelName());
		}
		for (PrinterCustom custom : DatabaseInit.printerCustomDao.queryForAll()) {
			// Catalogue names come first in table order; a custom name is added once and only if
			// no catalogue or earlier custom entry has it.
			if (!names.contains(custom.getModelName())) {
				names.add(custom.getModelName());
			}
		}
		return names;
	}
}
