package cloud.normelin.bigace;

import java.time.LocalDateTime;
import java.util.Objects;

public class LogEntry {
	
	public final LocalDateTime dateTime;
	public final TeamMember member;
	public final ILogMessage message;
	
	private double latitude = Double.NaN;
	private double longitude = Double.NaN;

	public LogEntry(LocalDateTime dateTime, TeamMember member, ILogMessage message) {
		super();
		this.dateTime = dateTime;
		this.member = member;
		this.message = message;
	}
	
	public void setGeolocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		hashCode = 0;
	}
	
	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) return true;
		if(obj instanceof LogEntry logEntry) {
			if(dateTime.equals(logEntry.dateTime) 
					&& member.equals(logEntry.member) && message.getLogMessageKString().equals(logEntry.message.getLogMessageKString())
					&& Objects.equals(latitude, logEntry.latitude) && Objects.equals(longitude, logEntry.longitude)) {
				return true;
			}
		}
		return false;
	}

	// cached hash code, computed on first use
	private int hashCode;
	@Override
	public int hashCode() {
		if(hashCode == 0) {
			hashCode = Objects.hash(dateTime, member, message.getLogMessageKString(), latitude, longitude);			
		}
		return hashCode;
	}

	@Override
	public String toString() {
		String s = "LogEntry[dateTime="+dateTime+", member='"+member+"',message="+message.getLogMessageKString();
		if(!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
			s += ",latitude="+latitude+",longitude="+longitude;
		}
		return s+"]";
	}
	
}
