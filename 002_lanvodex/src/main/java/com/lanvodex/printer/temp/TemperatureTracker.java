package com.lanvodex.printer.temp;

import com.lanvodex.Netty.Message.Status.Temperature.TemperatureElement;
import com.lanvodex.printer.commands.HeatingElement;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * @TemperatureTracker This class is responsible for tracking the temperature
 *                     report from the printer. Each SerialConnection has it's
 *                     own TemperatureTracker. The temperature condition of each
 *                     Heating Element is stored in {@link #elements}.
 * 
 */
public class TemperatureTracker {
	private static final Logger logger = LogManager.getLogger(TemperatureTracker.class);

	private Map<HeatingElement, TemperatureElement> elements = new ConcurrentHashMap<>();

	private Instant lastUpdate = Instant.now();

	public void parseResponse(String responseLine) {
		try {

			// handle nozzle temperature
			if (responseLine.contains("T:")) {
				double currentNozzleTemp = Double.parseDouble(responseLine.split("T:")[1].split(" /")[0]);
				double targetNozzleTemp = Double
						.parseDouble(responseLine.split("T:")[1].split(" /")[1].split("\\s+")[0]);
				elements.put(HeatingElement.E1,
						new TemperatureElement(HeatingElement.E1.name(), targetNozzleTemp, currentNozzleTemp));
			}

			// handle bed temperature
			if (responseLine.contains("B:")) {
				double currentBedTemp = Double.parseDouble(responseLine.split("B:")[1].split(" /")[0]);
				double targetBedTemp = Double.parseDouble(responseLine.split("B:")[1].split(" /")[1].split("\\s+")[0]);
				elements.put(HeatingElement.B,
						new TemperatureElement(HeatingElement.B.name(), targetBedTemp, currentBedTemp));
			}

			// only a line that carried a temperature counts as an update
			if (responseLine.contains("T:") || responseLine.contains("B:")) {
				this.lastUpdate = Instant.now();
			}

		} catch (Throwable e) {
			logger.error("Unable to parse temperature - ", e);
		}
	}

	public Instant getLastUpdate() {

		return lastUpdate;

	}

	public List<TemperatureElement> getTemperatureElements() {
		return new ArrayList<TemperatureElement>(elements.values());
	}

}
