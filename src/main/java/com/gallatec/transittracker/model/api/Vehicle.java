/*
 * Holds one tracked vehicle's position and trip fields and moves them between two formats: an
 * Android Parcel, written by writeToParcel and read back by the Parcel constructor through
 * CREATOR, and JSON, written and read by the nested Gson adapter. Both paths go through the public
 * setters and getters, so every field is set the same way whatever its source. The parcel form
 * depends on a fixed field order shared by writer and reader. The JSON form is keyed by name,
 * leaves out null strings and dates when writing, and leaves a field at its default when the input
 * gives no usable value for it.
 */
package com.gallatec.transittracker.model.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;

/**
 * 
 * Vehicle is a parcelable class that encapsulates vehicle data.
 *
 */
public class Vehicle implements Parcelable {

	/**
	 * These SerializedName keys match the literal keys that GsonTypeAdapter spells out by hand,
	 * since that adapter does not read the annotations; a renamed key has to change in both
	 * places.
	 */
	@SerializedName("route")
	private String route;
	@SerializedName("name")
	private String name;
	@SerializedName("number")
	private String number;
	@SerializedName("latitude")
	private float latitude;
	@SerializedName("longitude")
	private float longitude;
	@SerializedName("lastGpsFix")
	private Date lastGpsFix;
	@SerializedName("bearing")
	private float bearing;
	@SerializedName("direction")
	private String direction;
	@SerializedName("destination")
	private String destination;
	@SerializedName("trip")
	private int trip;
	@SerializedName("progressRate")
	private String progressRate;
	@SerializedName("speed")
	private float speed;
	@SerializedName("lastReport")
	private int lastReport;
	@SerializedName("sign")
	private String sign;
	@SerializedName("runNumber")
	private String runNumber;
	
	/**
	 * Leaves every String and the Date null and every number 0; GsonTypeAdapter.read starts from
	 * this state, so keys absent from the JSON keep these values.
	 */
	public Vehicle() {}
	
	/**
	 * 
	 * @param in the parcel
	 */
	public Vehicle(Parcel in) {
		// Reads fields in exactly the order writeToParcel writes them. A Parcel holds no field
		// names, so moving one read would shift every later value into the wrong field. lastGpsFix
		// comes last in both, unlike its place among the field declarations.
		setRoute(in.readString());
		setName(in.readString());
		setNumber(in.readString());
		setLatitude(in.readFloat());
		setLongitude(in.readFloat());
		setBearing(in.readFloat());
		setDirection(in.readString());
		setDestination(in.readString());
		setTrip(in.readInt());
		setProgressRate(in.readString());
		setSpeed(in.readFloat());
		setLastReport(in.readInt());
		setSign(in.readString());
		setRunNumber(in.readString());
		// readSerializable returns the Date that writeSerializable stored, or null when null was
		// written, so a missing GPS fix survives the round trip.
		setLastGpsFix((Date) in.readSerializable());
	}

	/**
	 * 
	 * @return the bearing
	 */
	public float getBearing() {
		return bearing;
	}

	/**
	 * Sets the bearing
	 * 
	 * @param bearing the bearing
	 */
	public final void setBearing(float bearing) {
		// Like the other setters, this is final: the Parcel constructor calls the setters, and
		// final keeps a subclass from overriding them while the object is still being built.
		this.bearing = bearing;
	}

	/**
	 * Sets the last report time
	 * 
	 * @param lastReport the last report time
	 */
	public final void setLastReport(int lastReport) {
		this.lastReport = lastReport;
	}

	/**
	 * Sets the destination
	 * 
	 * @param destination the destination
	 */
	public final void setDestination(String destination) {
		this.destination = destination;
	}

	/**
	 * Sets the last GPS fix
	 */
	public final void setLastGpsFix(Date lastGpsFix) {
		this.lastGpsFix = lastGpsFix;
	}

	/**
	 * 
	 * @return the destination
	 */
	public String getDestination() {
		return destination;
	}

	/**
	 * Sets the latitude
	 * 
	 * @param latitude the latitude
	 */
	public final void setLatitude(float latitude) {
		this.latitude = latitude;
	}
	
	/**
	 * Sets the trip
	 * 
	 * @param trip the trip
	 */
	public final void setTrip(int trip) {
		this.trip = trip;
	}

	/**
	 * Sets the direction
	 * 
	 * @param direction the direction
	 */
	public final void setDirection(String direction) {
		this.direction = direction;
	}
	
	/**
	 * 
	 * @return the direction
	 */
	public String getDirection() {
		return direction;
	}

	/**
	 * Sets the longitude
	 * 
	 * @param longitude the longitude
	 */
	public final void setLongitude(float longitude) {
		this.longitude = longitude;
	}
	
	/**
	 * Sets the name
	 * 
	 * @param name the name
	 */
	public final void setName(String name) {
		this.name = name;
	}
	
	/**
	 * 
	 * @return the last GPS fix
	 */
	public Date getLastGpsFix() {
		return lastGpsFix;
	}

	/**
	 * Sets the speed
	 * 
	 * @param speed the speed
	 */
	public final void setSpeed(float speed) {
		this.speed = speed;
	}
	
	/**
	 * Sets the number
	 * 
	 * @param number the number
	 */
	public final void setNumber(String number) {
		this.number = number;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		// 0 means the parcel carries no file descriptors or other special objects.
		return 0;
	}

	/**
	 * 
	 * @return the last report time
	 */
	public int getLastReport() {
		return lastReport;
	}

	/**
	 * Sets the progress rate
	 * 
	 * @param progressRate the progress rate
	 */
	public final void setProgressRate(String progressRate) {
		this.progressRate = progressRate;
	}
	
	/**
	 * 
	 * @return the latitude
	 */
	public float getLatitude() {
		return latitude;
	}

	/**
	 * Sets the route
	 * 
	 * @param route the route
	 */
	public final void setRoute(String route) {
		this.route = route;
	}

	/**
	 * 
	 * @return the longitude
	 */
	public float getLongitude() {
		return longitude;
	}
	
	/**
	 * Sets the run number
	 * 
	 * @param runNumber the run number
	 */
	public final void setRunNumber(String runNumber) {
		this.runNumber = runNumber;
	}

	/**
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Sets the sign
	 * 
	 * @param sign the sign
	 */
	public final void setSign(String sign) {
		this.sign = sign;
	}

	/**
	 * 
	 * @return the number
	 */
	public String getNumber() {
		return number;
	}
	
	/**
	 * 
	 * @return the progress rate
	 */
	public String getProgressRate() {
		return progressRate;
	}

	/**
	 * 
	 * @return the route
	 */
	public String getRoute() {
		return route;
	}
	
	/**
	 * 
	 * @return the run number
	 */
	public String getRunNumber() {
		return runNumber;
	}

	/**
	 * 
	 * @return the sign
	 */
	public String getSign() {
		return sign;
	}
	
	/**
	 * 
	 * @return the speed
	 */
	public float getSpeed() {
		return speed;
	}
	
	/**
	 * 
	 * @return the trip
	 */
	public int getTrip() {
		return trip;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must stay identical to the reads in Vehicle(Parcel); a new field has to go in
		// at the same position in both.
		dest.writeString(getRoute());
		dest.writeString(getName());
		dest.writeString(getNumber());
		dest.writeFloat(getLatitude());
		dest.writeFloat(getLongitude());
		dest.writeFloat(getBearing());
		dest.writeString(getDirection());
		dest.writeString(getDestination());
		dest.writeInt(getTrip());
		dest.writeString(getProgressRate());
		dest.writeFloat(getSpeed());
		dest.writeInt(getLastReport());
		dest.writeString(getSign());
		dest.writeString(getRunNumber());
		// The Date is written as a Java-serialized object, while the strings, ints and floats
		// before it are written directly.
		dest.writeSerializable(getLastGpsFix());
	}
	
	/**
	 * Android looks up this public static field by the name CREATOR to rebuild a Vehicle from a
	 * Parcel; newArray returns an array of nulls for the framework to fill.
	 */
	public static final Parcelable.Creator<Vehicle> CREATOR =
			new Parcelable.Creator<Vehicle>() {
		public Vehicle createFromParcel(Parcel in) {
			return new Vehicle(in);
		}
		public Vehicle[] newArray(int size) {
			return new Vehicle[size];
		}
	};

	/**
	 * Maps a Vehicle to and from a JSON object by hand, with one fixed key per field, using the
	 * Gson instance's own adapters for each value type.
	 */
	public static final class GsonTypeAdapter extends TypeAdapter<Vehicle> {
		private final TypeAdapter<String> stringAdapter;
		private final TypeAdapter<Float> floatAdapter;
		private final TypeAdapter<Date> dateAdapter;
		private final TypeAdapter<Integer> integerAdapter;
		/**
		 * The four adapters are fetched once from the supplied Gson, so how values such as a Date
		 * are written and parsed follows that Gson's configuration.
		 */
		public GsonTypeAdapter(Gson gson) {
			stringAdapter = gson.getAdapter(String.class);
			floatAdapter = gson.getAdapter(Float.class);
			dateAdapter = gson.getAdapter(Date.class);
			integerAdapter = gson.getAdapter(Integer.class);
		}

		@Override
		public void write(JsonWriter writer, Vehicle vehicle) throws IOException {
			// Keys are written in field declaration order. Strings and lastGpsFix are left out
			// when null, while the primitive fields are always written, boxed for the adapters. A
			// new Vehicle() therefore writes only latitude, longitude, bearing, trip, speed and
			// lastReport, each as zero.
			writer.beginObject();
			
			if (vehicle.getRoute() != null) {
				writer.name("route");
				stringAdapter.write(writer, vehicle.getRoute());
			}

			if (vehicle.getName() != null) {
				writer.name("name");
				stringAdapter.write(writer, vehicle.getName());
			}

			if (vehicle.getNumber() != null) {
				writer.name("number");
				stringAdapter.write(writer, vehicle.getNumber());
			}

			writer.name("latitude");
			floatAdapter.write(writer, vehicle.getLatitude());

			writer.name("longitude");
			floatAdapter.write(writer, vehicle.getLongitude());

			if (vehicle.getLastGpsFix() != null) {
				writer.name("lastGpsFix");
				dateAdapter.write(writer, vehicle.getLastGpsFix());
			}

			writer.name("bearing");
			floatAdapter.write(writer, vehicle.getBearing());

			if (vehicle.getDirection() != null) {
				writer.name("direction");
				stringAdapter.write(writer, vehicle.getDirection());
			}

			if (vehicle.getDestination() != null) {
				writer.name("destination");
				stringAdapter.write(writer, vehicle.getDestination());
			}

			writer.name("trip");
			integerAdapter.write(writer, vehicle.getTrip());

			if (vehicle.getProgressRate() != null) {
				writer.name("progressRate");
				stringAdapter.write(writer, vehicle.getProgressRate());
			}

			
			writer.name("speed");
			floatAdapter.write(writer, vehicle.getSpeed());

			writer.name("lastReport");
			integerAdapter.write(writer, vehicle.getLastReport());

			if (vehicle.getSign() != null) {
				writer.name("sign");
				stringAdapter.write(writer, vehicle.getSign());
			}

			if (vehicle.getRunNumber() != null) {
				writer.name("runNumber");
				stringAdapter.write(writer, vehicle.getRunNumber());
			}


			writer.endObject();
		}

		@Override
		public Vehicle read(JsonReader reader) throws IOException {
			// A JSON null, like any other non-object token, is skipped and yields a null Vehicle.
			if (reader.peek() != JsonToken.BEGIN_OBJECT) {
				reader.skipValue();
				return null;
			}
			Vehicle vehicle = null;
			JsonToken next = reader.peek();
			if (next == JsonToken.BEGIN_OBJECT) {
				// The guard above means this branch runs whenever this point is reached, so every
				// object read without error yields a Vehicle.
				vehicle = new Vehicle();

				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					// A JSON null for any key is consumed and the field keeps its default, which
					// also keeps a null Float or Integer from being unboxed into a primitive
					// setter. For {"route":"12","speed":null} the result has route "12" and speed
					// 0.
					if (reader.peek() == JsonToken.NULL) {
						reader.skipValue();
						continue;
					}
					// Duplicate keys are applied in order, so the last value wins.
					switch (name) {
						case "route":
							vehicle.setRoute(stringAdapter.read(reader));
							break;
						case "name":
							vehicle.setName(stringAdapter.read(reader));
							break;
						case "number":
							vehicle.setNumber(stringAdapter.read(reader));
							break;
						case "latitude":
							vehicle.setLatitude(floatAdapter.read(reader));
							break;
						case "longitude":
							vehicle.setLongitude(floatAdapter.read(reader));
							break;
						case "lastGpsFix":
							vehicle.setLastGpsFix(dateAdapter.read(reader));
							break;
						case "bearing":
							vehicle.setBearing(floatAdapter.read(reader));
							break;
						case "direction":
							vehicle.setDirection(stringAdapter.read(reader));
							break;
						case "destination":
							vehicle.setDestination(stringAdapter.read(reader));
							break;
						case "trip":
							vehicle.setTrip(integerAdapter.read(reader));
							break;
						case "progressRate":
							vehicle.setProgressRate(stringAdapter.read(reader));
							break;
						case "speed":
							vehicle.setSpeed(floatAdapter.read(reader));
							break;
						case "lastReport":
							vehicle.setLastReport(integerAdapter.read(reader));
							break;
						case "sign":
							vehicle.setSign(stringAdapter.read(reader));
							break;
						case "runNumber":
							vehicle.setRunNumber(stringAdapter.read(reader));
							break;
						// An unknown key is skipped together with its whole value, nested objects
						// and arrays included, so "extra":[1,2] is passed over and parsing
						// continues.
						default:
							reader.skipValue();
					}
				}
				// Consumes the closing brace, leaving the reader after this object for the caller,
				// for example at the next element of an array.
				reader.endObject();
			}

			return vehicle;
		}

	}
}
