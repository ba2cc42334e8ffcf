/*
 * Finds the next time to fire an alarm at hour h and minute m, counting whole calendar days
 * forward from now.
 */
package cn.welbevo.naturesleep;

import java.util.Calendar;

final class AlarmSchedule {
	static long next(long now, int h, int m, int days) {
		Calendar c = Calendar.getInstance(); c.setTimeInMillis(now);
		for (int i = 0; i <= 7; i++) {
			Calendar candidate = (Calendar) c.clone(); candidate.add(Calendar.DAY_OF_MONTH, i);
			candidate.set(Calendar.HOUR_OF_DAY, h); candidate.set(Calendar.MINUTE, m); candidate.set(Calendar.SECOND, 0); candidate.set(Calendar.MILLISECOND, 0);
			// DAY_OF_WEEK runs 1 for Sunday to 7 for Saturday, so subtracting 1 maps Sunday to bit
			// 0 and Saturday to bit 6; days of 0 accepts any day.
			int bit = candidate.get(Calendar.DAY_OF_WEEK) - 1; /* Sunday bit 0 */
			// Candidates must be strictly later than now. With Monday 08:00 as now, h=7 and only
			// Monday's bit 1 set, today has passed, so i=7 (next Monday 07:00) matches; that is
			// why the loop includes 7.
			if ((days == 0 || (days & (1 << bit)) != 0) && candidate.getTimeInMillis() > now) return candidate.getTimeInMillis();
		}
		// Reached only when no candidate matches, for instance when days sets no bit from 0 to 6.
		throw new IllegalArgumentException("invalid alarm time");
	}
}
