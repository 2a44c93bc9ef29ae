/*
 * GDateTime holds exactly one java.time value, or a bare ZoneId, together with a Type tag that
 * always matches the value's class. Instances come from legacy java.util and java.sql dates, from
 * strings, from a Value, from the current clock, or from a binary ReadTransaction. The write
 * method emits fields in exactly the order that the ReadTransaction constructor consumes them, so
 * the two must change together. The to* methods convert between types, and they take the missing
 * zone or offset from a LocaleInfo when a local value has to gain one. The mutable givenZoneName
 * is set only when an instance is read from a transaction, and it is read back through
 * getGivenZoneName.
 */
package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.LocaleInfo;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.Utilities;
import com.galvedor.Value;

import java.sql.Time;
import java.sql.Timestamp;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.Temporal;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;

/**
 * Every constructor stores a non-null value, because each one checks for null or parses, and its
 * switch throws on any unknown type. Accessors may therefore cast value according to type without
 * further checks.
 */
public class GDateTime implements Cloneable
{
	/**
	 * These are shared instances; type and value are final, and givenZoneName is never set on them
	 * because they are not built from a transaction.
	 */
	public static final GDateTime EPOCH_DATE = new GDateTime(LocalDate.of(1970, 1, 1));
	public static final GDateTime MIDNIGHT = new GDateTime(LocalTime.MIDNIGHT);
	
	/**
	 * The set is read once and cached; write uses it to decide whether a zone id can be sent as it
	 * stands or must be replaced by "GMT".
	 */
	private static final Set<String> availableZoneIds = ZoneId.getAvailableZoneIds();
	private static final StringArrayProp timeZonesProp;
	/**
	 * The ids are sorted with Utilities.COLLATOR so that the list is in locale-aware order, then
	 * wrapped once in a read-only prop.
	 */
	static
	{
		String[] zoneIds = availableZoneIds.toArray(new String[availableZoneIds.size()]);
		Arrays.sort(zoneIds, Utilities.COLLATOR);
		timeZonesProp = StringArrayProp.createUnmodifiableReadOnly(Atom.ZONES, zoneIds);
	}
	/**
	 * Callers get a clone() of the shared prop rather than the shared instance itself.
	 */
	public static StringArrayProp createTimeZonesProp() {return timeZonesProp.clone();}
	
	/**
	 * Returns null for any other class, and also for a null argument, since instanceof is false
	 * for null.
	 */
	public static Type getType(Object param)
	{
		if(param instanceof LocalTime    ) return Type.LocalTime;
		if(param instanceof OffsetTime   ) return Type.OffsetTime;
		if(param instanceof LocalDate    ) return Type.LocalDate;
		if(param instanceof LocalDateTime) return Type.LocalDateTime;
		if(param instanceof OffsetDateTime) return Type.OffsetDateTime;
		if(param instanceof ZonedDateTime ) return Type.ZonedDateTime;
		if(param instanceof ZoneId       ) return Type.ZoneId;
		return null;
	}
	
	/**
	 * floorMod keeps the millisecond remainder non-negative for instants before 1970. For example,
	 * getTime() of -1 gives 999, which becomes 999000000 nanoseconds instead of a negative value.
	 */
	public static int nanoOfSecond(Date dt) {return (int)Math.floorMod(dt.getTime(), 1000L) * 1000000;}
	public static GDateTime fromTime(Time src) {return new GDateTime(src.toLocalTime());}
	/**
	 * The instant is placed in the system default zone and only its time of day is kept; the date
	 * part is dropped.
	 */
	public static GDateTime fromTime(Date src) {return new GDateTime(LocalTime.from(Instant.ofEpochMilli(src.getTime()).atZone(ZoneId.systemDefault())));}
	public static GDateTime fromDate(java.sql.Date src) {return new GDateTime(src.toLocalDate());}
	/**
	 * The deprecated getters read the Date in the default zone. getYear counts from 1900 and
	 * getMonth from 0, hence the +1900 and +1 adjustments.
	 */
	public static GDateTime fromDate(Date src) {return new GDateTime(LocalDate.of(src.getYear() + 1900, src.getMonth() + 1, src.getDate()));}
	public static GDateTime fromDateTime(Timestamp src) {return new GDateTime(src.toLocalDateTime());}
	public static GDateTime fromDateTime(Date src) {
		return new GDateTime(LocalDateTime.of(src.getYear() + 1900, src.getMonth() + 1, src.getDate(), src.getHours(), src.getMinutes(), src.getSeconds(), nanoOfSecond(src)));
	}
	/**
	 * Each branch uses the ISO parser of its class. ZoneId.of throws DateTimeException rather than
	 * DateTimeParseException, and a null dateType throws NullPointerException from the switch
	 * before the default branch is reached.
	 */
	public static GDateTime fromString(Type dateType, String src) throws DateTimeParseException
	{
		switch(dateType) {
			case LocalTime    : return new GDateTime(LocalTime.parse(src));
			case OffsetTime   : return new GDateTime(OffsetTime.parse(src));
			case LocalDate    : return new GDateTime(LocalDate.parse(src));
			case LocalDateTime: return new GDateTime(LocalDateTime.parse(src));
			case OffsetDateTime: return new GDateTime(OffsetDateTime.parse(src));
			case ZonedDateTime: return new GDateTime(ZonedDateTime.parse(src));
			case ZoneId       : return new GDateTime(ZoneId.of(src));
			default:
				throw new DateTimeException("Invalid date type: " + dateType);
		}
	}
	
	/**
	 * The purely local types read the system default clock. The three offset or zoned types, and
	 * ZoneId, take their zone from LocaleInfo.getNonNull(nl, false).
	 */
	public static GDateTime now(Type dateType, LocaleInfo nl)
	{
		switch(dateType) {
			case LocalTime    : return new GDateTime(LocalTime.now());
			case OffsetTime   : return new GDateTime(OffsetTime.now(LocaleInfo.getNonNull(nl, false).getZoneId()));
			case LocalDate    : return new GDateTime(LocalDate.now());
			case LocalDateTime: return new GDateTime(LocalDateTime.now());
			case OffsetDateTime : return new GDateTime(OffsetDateTime.now(LocaleInfo.getNonNull(nl, false).getZoneId()));
			case ZonedDateTime: return new GDateTime(ZonedDateTime.now(LocaleInfo.getNonNull(nl, false).getZoneId()));
			case ZoneId: return new GDateTime(LocaleInfo.getNonNull(nl, false).getZoneId());
			default:
				throw new DateTimeException("Invalid date type: " + dateType);
		}
	}
	
	/**
	 * Unlike fromString, a ZoneId is not accepted here, and any such value falls into the default
	 * branch. The cases rely on v.type having constants with these same names.
	 */
	public static GDateTime fromValue(Value v)
	{
		if(v.isNull()) throw new IllegalArgumentException("Value is null");
		
		switch(v.type) {
			case LocalTime      : return new GDateTime((LocalTime)v.value);
			case OffsetTime     : return new GDateTime((OffsetTime)v.value);
			case LocalDate      : return new GDateTime((LocalDate)v.value);
			case LocalDateTime  : return new GDateTime((LocalDateTime)v.value);
			case OffsetDateTime : return new GDateTime((OffsetDateTime)v.value);
			case ZonedDateTime  : return new GDateTime((ZonedDateTime)v.value);
			default             : throw new IllegalArgumentException("Illegal type: " + v.type);
		}
	}
	
	/**
	 * Each constant's ordinal is the first byte on the wire: write emits it and the
	 * ReadTransaction constructor indexes values() with it. Reordering or inserting constants
	 * therefore changes the binary format.
	 */
	public enum Type
	{
		LocalTime(),
		OffsetTime(),
		LocalDate(),
		LocalDateTime(),
		OffsetDateTime(),
		ZonedDateTime(),
		ZoneId();
	}
	
	private final Type type;
	
	private final Object value;
	
	/**
	 * This keeps the received text even when ZoneId.of rejected it and a GMT fallback was used. It
	 * stays null for instances not built from a transaction.
	 */
	private String givenZoneName; // Zone name as received from the remote party
	
	public GDateTime(LocalTime localTime)
	{
		if(localTime == null) throw new NullPointerException("localTime is null");
		value = localTime;
		type = Type.LocalTime;
	}
	
	public GDateTime(OffsetTime offsetTime)
	{
		if(offsetTime == null) throw new NullPointerException("offsetTime is null");
		value = offsetTime;
		type = Type.OffsetTime;
	}
	
	public GDateTime(LocalDate param)
	{
		if(param == null) throw new NullPointerException("parameter is null");
		value = param;
		type = Type.LocalDate;
	}
	
	public GDateTime(LocalDateTime localDateTime)
	{
		if(localDateTime == null) throw new NullPointerException("localDateTime is null");
		value = localDateTime;
		type = Type.LocalDateTime;
	}
	
	public GDateTime(OffsetDateTime offsetDateTime)
	{
		if(offsetDateTime == null) throw new NullPointerException("offsetDateTime is null");
		value = offsetDateTime;
		type = Type.OffsetDateTime;
	}
	
	public GDateTime(ZonedDateTime zonedDateTime)
	{
		if(zonedDateTime == null) throw new NullPointerException("offsetDateTime is null");
		value = zonedDateTime;
		type = Type.ZonedDateTime;
	}
	
	public GDateTime(ZoneId zoneId)
	{
		if(zoneId == null) throw new NullPointerException("zone is null");
		value = zoneId;
		type = Type.ZoneId;
	}
	
	/**
	 * This expects the "Type,value" text that paramString produces and splits it at the first
	 * comma. For example, "LocalTime,10:15:30" gives type LocalTime and value text "10:15:30". A
	 * missing comma or an unknown type name is reported at index 0. Errors in the value text
	 * propagate from the java.time parser, or as DateTimeException from ZoneId.of.
	 */
	GDateTime(String src)
	{
		String str;
		int sep = src.indexOf(',');
		if(sep < 0) throw new DateTimeParseException("Missing GDateTime Type", src, 0);
		try {
			type = Type.valueOf(src.substring(0, sep));
		} catch(Exception e) {throw new DateTimeParseException("Invalid GDateTime Type", src, 0);}
		str = src.substring(sep + 1);
		switch(type) {
			case LocalTime      : value = LocalTime.parse(str); break;
			case OffsetTime     : value = OffsetTime.parse(str); break;
			case LocalDate      : value = LocalDate.parse(str); break;
			case LocalDateTime  : value = LocalDateTime.parse(str); break;
			case OffsetDateTime : value = OffsetDateTime.parse(str); break;
			case ZonedDateTime  : value = ZonedDateTime.parse(str); break;
			case ZoneId         : value = ZoneId.of(str); break;
			default: throw new InternalError("Unknown type: " + type);
		}
	}
	
	/**
	 * The layout is a type tag, then, for offset-bearing types, the offset in minutes and a zone
	 * name, then the date and time fields. A tag outside the enum's ordinals throws
	 * ArrayIndexOutOfBoundsException.
	 */
	GDateTime(ReadTransaction trans) throws DateTimeParseException
	{
		type = Type.values()[trans.readByte()];
		ZoneOffset zoneOffset = null;
		ZoneId zoneId = null;
		switch(type) {
			case OffsetTime:
			case OffsetDateTime:
			case ZonedDateTime:
				// The offset travels in minutes, so a received 90 becomes 5400 seconds, which is
				// +01:30.
				zoneOffset = ZoneOffset.ofTotalSeconds(trans.readSigned() * 60);
				givenZoneName = trans.readString();
				try {
					// If the name is unresolvable, the code falls back to a GMT zone carrying the
					// received offset, so the wall time keeps the sender's offset. The OffsetTime
					// and OffsetDateTime branches below use zoneOffset directly, so for them the
					// name only reaches givenZoneName.
					zoneId = ZoneId.of(givenZoneName);
				} catch(DateTimeException e) {
					zoneId = ZoneId.ofOffset("GMT", zoneOffset);
					ILog.WARNING(getClass(), "Invalid Zone ID from remote party: '" + givenZoneName + "', assuming '" + zoneId + "'");
				}
				break;
			case ZoneId:
				// A bare zone has no offset on the wire, so its fallback is plain GMT.
				givenZoneName = trans.readString();
				try {
					zoneId = ZoneId.of(givenZoneName);
				} catch(DateTimeException e) {
					zoneId = ZoneId.of("GMT");
					ILog.WARNING(getClass(), "Invalid Zone ID from remote party: '" + givenZoneName + "', assuming '" + zoneId + "'");
				}
				break;
			default:
				break;
		}
		switch(type) {
			case LocalTime:
				// The fourth field is milliseconds and is scaled to nanoseconds; for example, 250
				// becomes 250000000.
				value = LocalTime.of(trans.readByte(), trans.readByte(), trans.readByte(), trans.readUnsigned() * 1000000);
				break;
			case OffsetTime:
				value = OffsetTime.of(trans.readByte(), trans.readByte(), trans.readByte(), trans.readUnsigned() * 1000000, zoneOffset);
				break;
			case LocalDate:
				value = LocalDate.of(trans.readSigned(), trans.readByte(), trans.readByte());
				break;
			case LocalDateTime:
				value = LocalDateTime.of(trans.readSigned(), trans.readByte(), trans.readByte(), trans.readByte(), trans.readByte(), trans.readByte(), trans.readUnsigned() * 1000000);
				break;
			case OffsetDateTime:
				value = OffsetDateTime.of(trans.readSigned(), trans.readByte(), trans.readByte(), trans.readByte(), trans.readByte(), trans.readByte(), trans.readUnsigned() * 1000000, zoneOffset);
				break;
			case ZonedDateTime:
				// Here the offset comes from the zone's own rules at that local time. The received
				// offset only shapes the fallback zone when the name was rejected.
				value = ZonedDateTime.of(trans.readSigned(), trans.readByte(), trans.readByte(), trans.readByte(), trans.readByte(), trans.readByte(), trans.readUnsigned() * 1000000, zoneId);
				break;
			case ZoneId:
				value = zoneId;
				break;
			default: throw new InternalError("Unknown type: " + type);
		}
	}
	
	/**
	 * ZoneId counts as having a date here, and likewise as having a time in hasTime.
	 */
	public boolean hasDate() {return type != Type.LocalTime && type != Type.OffsetTime;}
	
	public boolean hasTime() {return type != Type.LocalDate;}
	
	/**
	 * ZonedDateTime is not counted even though it carries an offset; getOffset still returns one
	 * for it.
	 */
	public boolean hasTimeOffset() {return type == Type.OffsetTime || type == Type.OffsetDateTime;}
	
	/**
	 * The field order in each case must match the ReadTransaction constructor exactly. Nanoseconds
	 * are truncated to milliseconds, so 123456789 ns is sent as 123, and the reader gets 123000000
	 * back.
	 */
	void write(SendTransaction trans)
	{
		trans.appendByte(type.ordinal());
		switch(type) {
			case LocalTime: {
				LocalTime lt = (LocalTime)value;
				trans.appendByte(lt.getHour());
				trans.appendByte(lt.getMinute());
				trans.appendByte(lt.getSecond());
				trans.appendUnsigned(lt.getNano() / 1000000);
				}
				break;
			case OffsetTime: {
				OffsetTime ot = (OffsetTime)value;
				ZoneOffset zo = ot.getOffset();
				// Integer division drops any seconds part of the offset; only whole minutes are
				// sent.
				trans.appendSigned(zo.getTotalSeconds() / 60);
				// The offset id, such as "+01:30" or "Z", is sent as the zone name. ZoneId.of on
				// the reading side resolves it back to a ZoneOffset.
				trans.appendString(zo.getId());
				LocalTime lt = ot.toLocalTime();
				trans.appendByte(lt.getHour());
				trans.appendByte(lt.getMinute());
				trans.appendByte(lt.getSecond());
				trans.appendUnsigned(lt.getNano() / 1000000);
				}
				break;
			case LocalDate:
				LocalDate ld = (LocalDate)value;
				trans.appendSigned(ld.getYear());
				trans.appendByte(ld.getMonthValue());
				trans.appendByte(ld.getDayOfMonth());
				break;
			case LocalDateTime: {
				LocalDateTime ldt = (LocalDateTime)value;
				trans.appendSigned(ldt.getYear());
				trans.appendByte(ldt.getMonthValue());
				trans.appendByte(ldt.getDayOfMonth());
				trans.appendByte(ldt.getHour());
				trans.appendByte(ldt.getMinute());
				trans.appendByte(ldt.getSecond());
				trans.appendUnsigned(ldt.getNano() / 1000000);
				}
				break;
			case OffsetDateTime: {
				OffsetDateTime odt = (OffsetDateTime)value;
				ZoneOffset zo = odt.getOffset();
				trans.appendSigned(zo.getTotalSeconds() / 60);
				trans.appendString(zo.getId());
				LocalDateTime ldt = odt.toLocalDateTime();
				trans.appendSigned(ldt.getYear());
				trans.appendByte(ldt.getMonthValue());
				trans.appendByte(ldt.getDayOfMonth());
				trans.appendByte(ldt.getHour());
				trans.appendByte(ldt.getMinute());
				trans.appendByte(ldt.getSecond());
				trans.appendUnsigned(ldt.getNano() / 1000000);
				}
				break;
			case ZonedDateTime: {
				ZonedDateTime zdt = (ZonedDateTime)value;
				trans.appendSigned(zdt.getOffset().getTotalSeconds() / 60);
				String zid = zdt.getZone().getId();
				// Region ids outside availableZoneIds, for instance prefixed ids such as
				// "UTC+01:00", are sent as "GMT". Fixed offsets keep their own id.
				trans.appendString(availableZoneIds.contains(zid) || zdt.getZone() instanceof ZoneOffset ? zid : "GMT");
				LocalDateTime ldt = zdt.toLocalDateTime();
				trans.appendSigned(ldt.getYear());
				trans.appendByte(ldt.getMonthValue());
				trans.appendByte(ldt.getDayOfMonth());
				trans.appendByte(ldt.getHour());
				trans.appendByte(ldt.getMinute());
				trans.appendByte(ldt.getSecond());
				trans.appendUnsigned(ldt.getNano() / 1000000);
				}
				break;
			case ZoneId:
				String zid = ((ZoneId)value).getId();
				// This applies the same rule as for ZonedDateTime: an id that is neither available
				// nor a ZoneOffset goes out as "GMT".
				trans.appendString(availableZoneIds.contains(zid) || value instanceof ZoneOffset ? zid : "GMT");
				break;
			default: break;
		}
	}
	
	/**
	 * Only value is compared. Because type follows from value's class, equal values imply equal
	 * types, and givenZoneName is ignored. hashCode matches this.
	 */
	@Override
	public boolean equals(Object src) {return src == this || (src instanceof GDateTime && value.equals(((GDateTime)src).value));}
	
	@Override
	public int hashCode() {return value.hashCode();}
	
	public Type getType() {return type;}
	/**
	 * It returns null for the ZoneId type, because a ZoneId is not a Temporal.
	 */
	public Temporal getValue() {return type != Type.ZoneId ? (Temporal)value : null;}

	/**
	 * Returns a "type,value" string that the package-private String constructor can parse back.
	 */
	public String getString() {return paramString();}
	/**
	 * This is the value's own text without the type prefix, so it round-trips through fromString
	 * with the type supplied separately, not through the String constructor.
	 */
	public String getValueString() {return value.toString();}

	/**
	 * For a LocalTime of 10:15 this yields "LocalTime,10:15". getString and toString both go
	 * through this method, so a subclass override changes the text the String constructor must
	 * parse.
	 */
	protected String paramString() {return type.toString() + ',' + value;}
	
	@Override
	public String toString() {return getClass().getName() + '[' + paramString() + ']';}
	
	/**
	 * Each getter returns the value only when its type matches exactly, and null otherwise; the
	 * to* methods do the conversions.
	 */
	public LocalTime      getLocalTime()       {return type == Type.LocalTime       ? (LocalTime)value       : null;}
	public OffsetTime     getOffsetTime    ()  {return type == Type.OffsetTime      ? (OffsetTime)value     : null;}
	public LocalDate      getLocalDate     () {return type == Type.LocalDate       ? (LocalDate)value      : null;}
	public LocalDateTime  getLocalDateTime () {return type == Type.LocalDateTime   ? (LocalDateTime)value  : null;}
	public OffsetDateTime getOffsetDateTime() {return type == Type.OffsetDateTime  ? (OffsetDateTime)value : null;}
	public ZonedDateTime  getZonedDateTime () {return type == Type.ZonedDateTime   ? (ZonedDateTime)value  : null;}

	/**
	 * For ZonedDateTime this is the offset in effect at that instant under the zone's rules. Local
	 * types and ZoneId give null.
	 */
	public ZoneOffset     getOffset() {
		switch(type) {
			case OffsetTime:     return ((OffsetTime)value).getOffset();
			case OffsetDateTime: return ((OffsetDateTime)value).getOffset();
			case ZonedDateTime:  return ((ZonedDateTime)value).getOffset();
			default: return null;
		}
	}
	
	/**
	 * Offset types return their ZoneOffset, which is a ZoneId subclass. Local types give null, and
	 * toType relies on that null to reject them.
	 */
	public ZoneId getZone()
	{
		switch(type) {
			case OffsetTime:     return ((OffsetTime)value).getOffset();
			case OffsetDateTime: return ((OffsetDateTime)value).getOffset();
			case ZonedDateTime:  return ((ZonedDateTime)value).getZone();
			case ZoneId      :   return (ZoneId)value;
			default:
				return null;
		}
	}
	
	/**
	 * Returns the zone name as received from the remote party, otherwise the id of this object's zone.
	 */
	public String getGivenZoneName()
	{
		// After a fallback on read, this returns the rejected name received, while getZone returns
		// the GMT fallback.
		if(givenZoneName != null) return givenZoneName;
		ZoneId zi = getZone();
		return zi != null ? zi.getId() : null;
	}
	
	/**
	 * A LocalDate returns this same instance. The date-time types drop their time and offset,
	 * keeping the local date as written.
	 */
	public GDateTime toDateValue()
	{
		switch(type) {
			case LocalTime  :
				throw new IllegalStateException("Cannot convert GDateTime value to LocalDate, LocalTime: " + value);
			case OffsetTime : 
				throw new IllegalStateException("Cannot convert GDateTime value to LocalDate, OffsetTime: " + value);
			case LocalDate  :
				return this;
			case LocalDateTime: 
				return new GDateTime(((LocalDateTime)value).toLocalDate());
			case OffsetDateTime: 
				return new GDateTime(((OffsetDateTime)value).toLocalDate());
			case ZonedDateTime :
				return new GDateTime(((ZonedDateTime)value).toLocalDate());
			case ZoneId     :
				throw new IllegalStateException("Cannot convert GDateTime value to LocalDate, ZoneId: " + value);
			default         : throw new InternalError("Unknown GDateTime Type: " + type);
		}
	}
	
	/**
	 * Offsets are kept where present. A ZonedDateTime becomes an OffsetTime at its current offset,
	 * which loses the region rules.
	 */
	public GDateTime toTimeValue()
	{
		switch(type) {
			case LocalTime   :
			case OffsetTime  : 
				return this;
			case LocalDate   :
				throw new IllegalStateException("Cannot convert GDateTime value to time value, LocalDate: " + value);
			case LocalDateTime: 
				return new GDateTime(((LocalDateTime)value).toLocalTime());
			case OffsetDateTime: 
				return new GDateTime(((OffsetDateTime)value).toOffsetTime());
			case ZonedDateTime :
				return new GDateTime(((ZonedDateTime)value).toOffsetDateTime().toOffsetTime());
			case ZoneId     :
				throw new IllegalStateException("Cannot convert GDateTime value to time value, ZoneId: " + value);
			default          : throw new InternalError("Unknown GDateTime Type: " + type);
		}
	}
	
	/**
	 * Any offset is dropped without shifting the fields, so 10:00+02:00 gives 10:00.
	 */
	public LocalTime toLocalTime()
	{
		switch(type) {
			case LocalTime   :
				return (LocalTime)value;
			case OffsetTime  : 
				return ((OffsetTime)value).toLocalTime();
			case LocalDate   :
				throw new IllegalStateException("Cannot convert GDateTime value to LocalTime, LocalDate: " + value);
			case LocalDateTime: 
				return ((LocalDateTime)value).toLocalTime();
			case OffsetDateTime: 
				return ((OffsetDateTime)value).toLocalTime();
			case ZonedDateTime :
				return ((ZonedDateTime)value).toLocalTime();
			case ZoneId     :
				throw new IllegalStateException("Cannot convert GDateTime value to LocalTime, ZoneId: " + value);
			default          : throw new InternalError("Unknown GDateTime Type: " + type);
		}
	}
		
	/**
	 * Local values keep their fields unchanged and get the LocaleInfo zone offset attached. Values
	 * that already have an offset keep their own offset.
	 */
	public OffsetTime toOffsetTime(LocaleInfo nl)
	{
		switch(type) {
			case LocalTime   :
				return OffsetTime.of((LocalTime)value, LocaleInfo.getNonNull(nl, false).getZoneOffset());
			case OffsetTime  :
				return (OffsetTime)value;
			case LocalDate   :
				throw new IllegalStateException("Cannot convert GDateTime value to OffsetTime, LocalDate: " + value);
			case LocalDateTime: 
				return OffsetTime.of(((LocalDateTime)value).toLocalTime(), LocaleInfo.getNonNull(nl, false).getZoneOffset());
			case OffsetDateTime: 
				return ((OffsetDateTime)value).toOffsetTime();
			case ZonedDateTime :
				return ((ZonedDateTime)value).toOffsetDateTime().toOffsetTime();
			case ZoneId     :
				throw new IllegalStateException("Cannot convert GDateTime value to OffsetTime, ZoneId: " + value);
			default          : throw new InternalError("Unknown GDateTime Type: " + type);
		}
	}

	/**
	 * This is the raw counterpart of toDateValue and accepts and rejects the same types.
	 */
	public LocalDate toLocalDate()
	{
		switch(type) {
			case LocalTime   :
				throw new IllegalStateException("Cannot convert GDateTime value to LocalDate, LocalTime: " + value);
			case OffsetTime  : 
				throw new IllegalStateException("Cannot convert GDateTime value to LocalDate, OffsetTime: " + value);
			case LocalDate   :
				return (LocalDate)value;
			case LocalDateTime: 
				return ((LocalDateTime)value).toLocalDate();
			case OffsetDateTime: 
				return ((OffsetDateTime)value).toLocalDate();
			case ZonedDateTime :
				return ((ZonedDateTime)value).toLocalDate();
			case ZoneId     :
				throw new IllegalStateException("Cannot convert GDateTime value to LocalDate, ZoneId: " + value);
			default          : throw new InternalError("Unknown GDateTime Type: " + type);
		}
	}

	/**
	 * Only the date-and-time types succeed; any offset or zone is dropped without shifting the
	 * fields.
	 */
	public LocalDateTime toLocalDateTime()
	{
		switch(type) {
			case LocalTime   :
				throw new IllegalStateException("Cannot convert GDateTime value to LocalDateTime, LocalTime: " + value);
			case OffsetTime  : 
				throw new IllegalStateException("Cannot convert GDateTime value to LocalDateTime, OffsetTime: " + value);
			case LocalDate   :
				throw new IllegalStateException("Cannot convert GDateTime value to LocalDateTime, LocalDate: " + value);
			case LocalDateTime: 
				return (LocalDateTime)value;
			case OffsetDateTime:
				return ((OffsetDateTime)value).toLocalDateTime();
			case ZonedDateTime :
				return ((ZonedDateTime)value).toLocalDateTime();
			case ZoneId     :
				throw new IllegalStateException("Cannot convert GDateTime value to LocalDateTime, ZoneId: " + value);
			default          : throw new InternalError("Unknown GDateTime Type: " + type);
		}
	}
	
	/**
	 * A LocalDateTime gets the LocaleInfo offset attached to its unchanged fields. A ZonedDateTime
	 * keeps its current offset.
	 */
	public OffsetDateTime toOffsetDateTime(LocaleInfo nl)
	{
		switch(type) {
			case LocalTime   :
				throw new IllegalStateException("Cannot convert GDateTime value to OffsetDateTime, LocalTime: " + value);
			case OffsetTime  : 
				throw new IllegalStateException("Cannot convert GDateTime value to OffsetDateTime, OffsetTime: " + value);
			case LocalDate   :
				throw new IllegalStateException("Cannot convert GDateTime value to OffsetDateTime, LocalDate: " + value);
			case LocalDateTime: 
				return ((LocalDateTime)value).atOffset(LocaleInfo.getNonNull(nl, false).getZoneOffset());
			case OffsetDateTime: 
				return (OffsetDateTime)value;
			case ZonedDateTime :
				return ((ZonedDateTime)value).toOffsetDateTime();
			case ZoneId     :
				throw new IllegalStateException("Cannot convert GDateTime value to OffsetDateTime, ZoneId: " + value);
			default          : throw new InternalError("Unknown GDateTime Type: " + type);
		}
	}
	
	/**
	 * A LocalDateTime is placed in the LocaleInfo zone with atZone, which resolves gaps and
	 * overlaps by java.time's rules. An OffsetDateTime gets a zone equal to its fixed offset.
	 */
	public ZonedDateTime toZonedDateTime(LocaleInfo nl)
	{
		switch(type) {
			case LocalTime   :
				throw new IllegalStateException("Cannot convert GDateTime value to ZonedDateTime, LocalTime: " + value);
			case OffsetTime  : 
				throw new IllegalStateException("Cannot convert GDateTime value to ZonedDateTime, OffsetTime: " + value);
			case LocalDate   :
				throw new IllegalStateException("Cannot convert GDateTime value to ZonedDateTime, LocalDate: " + value);
			case LocalDateTime: 
				return ((LocalDateTime)value).atZone(LocaleInfo.getNonNull(nl, false).getZoneId());
			case OffsetDateTime: 
				return ((OffsetDateTime)value).toZonedDateTime();
			case ZonedDateTime :
				return (ZonedDateTime)value;
			case ZoneId     :
				throw new IllegalStateException("Cannot convert GDateTime value to ZonedDateTime, ZoneId: " + value);
			default          : throw new InternalError("Unknown GDateTime Type: " + type);
		}
	}
	
	/**
	 * The same type returns this. Other targets go through the matching to* method, so the same
	 * IllegalStateException cases apply. For the ZoneId target, offset-bearing types yield their
	 * zone or offset, and local types throw.
	 */
	public GDateTime toType(Type tp, LocaleInfo nl)
	{
		if(tp == type) return this;
		switch(tp) {
			case LocalTime: return new GDateTime(toLocalTime());
			case OffsetTime: return new GDateTime(toOffsetTime(nl));
			case LocalDate: return new GDateTime(toLocalDate());
			case LocalDateTime: return new GDateTime(toLocalDateTime());
			case OffsetDateTime: return new GDateTime(toOffsetDateTime(nl));
			case ZonedDateTime: return new GDateTime(toZonedDateTime(nl));
			case ZoneId: {
				ZoneId zone = getZone();
				if(zone == null) throw new IllegalStateException("Cannot convert GDateTime value to ZoneId, " + tp + ": " + value);
				return new GDateTime(zone);
				}
			default: throw new InternalError("Unknown GDateTime Type: " + tp);
		}
	}
}
