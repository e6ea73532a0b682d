package com.subx.general.core.api.value;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Objects;
import java.util.TimeZone;

/** Stand-in for the host's or the maker's com.subx.general.core.api.value.XDateTime: only what the plug-ins call. */
public class XDateTime {

	private final LocalDate date;
	private final LocalTime time;
	private final TimeZone timeZone;

	private XDateTime(LocalDate date, LocalTime time, TimeZone timeZone) {
		this.date = date;
		this.time = time;
		this.timeZone = timeZone;
	}

	public static XDateTime create(long millis, TimeZone timeZone) {
		ZonedDateTime dateTime = Instant.ofEpochMilli(millis).atZone(timeZone.toZoneId());
		return new XDateTime(dateTime.toLocalDate(), dateTime.toLocalTime(), timeZone);
	}

	public static XDateTime createDate(LocalDate date, TimeZone timeZone) {
		return new XDateTime(date, null, timeZone);
	}

	public LocalDate getLocalDate() {
		return date;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	public boolean isDateTime() {
		return date != null && time != null;
	}

	public boolean isTimeOnly() {
		return date == null;
	}

	public Calendar getDate(TimeZone zone) {
		Calendar calendar = Calendar.getInstance(zone);
		if (isDateTime()) {
			calendar.setTimeInMillis(ZonedDateTime.of(date, time, timeZone.toZoneId()).toInstant().toEpochMilli());
		} else {
			calendar.clear();
			calendar.set(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		}
		return calendar;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof XDateTime && Objects.equals(date, ((XDateTime) other).date)
				&& Objects.equals(time, ((XDateTime) other).time) && Objects.equals(timeZone, ((XDateTime) other).timeZone);
	}

	@Override
	public int hashCode() {
		return Objects.hash(date, time, timeZone);
	}

	@Override
	public String toString() {
		return (date != null ? date.toString() : "") + (time != null ? "T" + time : "");
	}
}
