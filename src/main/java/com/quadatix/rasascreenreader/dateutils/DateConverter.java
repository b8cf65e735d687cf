package com.quadatix.rasascreenreader.dateutils;

/**
 * Holder for Persian/Gregorian date conversion. ProcessCommands only keeps an instance and calls
 * nothing on it; the dates it speaks come from untils.PersianDateUtils.
 */
public class DateConverter {
}
