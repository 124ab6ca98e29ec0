/*
 * Holds a restaurant's hours as a map from day key to a list of time strings, which RestaurantInfo
 * reads as opening time, then closing time.
 */
package com.weldanex.foodnow.RestaurantInfo;

import java.util.HashMap;
import java.util.List;

public class Schedule {

	private HashMap<String, List<String>> sch;

	public Schedule () {
		sch = new HashMap<>();
	}

	/**
	 * A null map is replaced by an empty one.
	 */
	public Schedule(HashMap<String, List<String>> sch) {
		this.sch = sch;
		if (this.sch == null) {
			this.sch = new HashMap<>();
		}
	}

	public HashMap<String, List<String>> getSchedule() {
		return sch;
	}

	public void setSchedule(HashMap<String, List<String>> sch) {
		this.sch = sch;
	}
	
	public void updateSchedule(String day, List<String> hours) {
		this.sch.put(day, hours);
	}

	public boolean hasInformation() {
		return sch.keySet().size() > 0;
	}
	
}
