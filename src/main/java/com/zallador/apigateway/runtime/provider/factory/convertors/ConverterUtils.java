/*
 * Static helpers that add a monitor alert to an ADB property list, turning the interval into the
 * form the alert needs.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors;

import com.zallador.apigateway.packages.IntervalUnit;
import com.zallador.apigateway.runtime.provider.factory.convertors.bean.MonitorAlert;
import com.zallador.pg.common.BaseCommonUtils;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains the utility methods required by the ESB configuration converted to perform 
 * various conversion tasks.
 * 
 */
public class ConverterUtils
{
	
	/**
	 * The protected constructor keeps callers from creating instances; use the static methods
	 * instead.
	 */
	protected ConverterUtils()
	{}

	public static void populateAlert(ArrayList<Object> propertyList, List<String> alertInterval,
			List<String> alertIntervalUnit, List<String> alertFrequency, List<String> alertMessage)
	{
		MonitorAlert alert;
		// Both interval and frequency must be non-empty, otherwise no alert is added. Only the
		// first element of each list is used.
		if (CollectionUtils.neitherNullNorEmpty(alertInterval)
				&& CollectionUtils.neitherNullNorEmpty(alertFrequency))
		{
			String intervalUnit = CollectionUtils.neitherNullNorEmpty(alertIntervalUnit) ? alertIntervalUnit.get(0) : null;
			String message = CollectionUtils.neitherNullNorEmpty(alertMessage) ? alertMessage.get(0) : null;
			// A missing unit stays null, and equalsIgnoreCase(null) is false, so such an alert
			// takes the ordinary interval path.
			boolean isSpecialIntervalUnit = IntervalUnit.CALENDAR_WEEK.getValue()
					.equalsIgnoreCase(intervalUnit)
					|| IntervalUnit.CALENDAR_MONTH.getValue().equalsIgnoreCase(intervalUnit);
			if (!isSpecialIntervalUnit)
			{
				alert = new MonitorAlert(BaseCommonUtils.getConvertedAlertInterval(alertInterval.get(0),
						intervalUnit), alertFrequency.get(0), message);
			}
			else
			{

				// Calendar week and month units parse the interval as an int, so a non-numeric
				// interval throws NumberFormatException here.
				alert = new MonitorAlert(BaseCommonUtils.getIntervalForCalendarWeekAndMonth(
						Integer.parseInt(alertInterval.get(0)), intervalUnit),
						alertFrequency.get(0), message);
			}

			// QName and alert are appended as a pair, keeping the list in the alternating name and
			// value layout.
			propertyList.add(MonitorAlert.ALERT_Q);
			propertyList.add(alert);
		}
	}

}
