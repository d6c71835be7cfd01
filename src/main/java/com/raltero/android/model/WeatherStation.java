/*
 * Parcelable model of one station reading: a position plus many string and int fields, filled
 * through setters or rebuilt from a Parcel. Display helpers format values for the screen. All of
 * them except nameString take the raw value as an argument instead of reading a field. They either
 * append a unit or map a numeric code to a label, and they return null for a null value or an
 * unknown code. The int fields apt, wlt, ss and ice start at -1, and tendency, seaState and ice
 * return null for that value. writeToParcel and the Parcel constructor must handle the fields in
 * the same order, or a round trip mixes up the values.
 */
package com.raltero.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;

public class WeatherStation implements Parcelable {
   private Position pos;
   private String mmsi;
   private String name;
   private String aws;
   
   private String wid;
   private String wig;
   private String wgd;
   private String at;
   private String rh;
   
   private String dp;
   private String ap;
   /**
    * Starts at -1, which tendency maps to null, so an unset value shows nothing instead of
    * "Steady".
    */
   private int apt = -1;
   private String hv;
   private boolean hvMax = false;
   
   private String wl;
   /**
    * Starts at -1, the same sentinel that tendency maps to null.
    */
   private int wlt = -1;
   private String wt;
   private String scs;
   private String scd;
   
   private String cs2;
   private String cd2;
   private String cml2;
   private String cs3;
   private String cd3;
   private String cml3;
   private String swh;
   private String wap;
   private String wad;
   private String sh;
   private String sp;
   
   private String sd;
   /**
    * Starts at -1, which lies outside the 0 to 12 range that seaState accepts, so an unset value
    * yields null.
    */
   private int ss = -1;
   /**
    * Has no explicit default, so it starts at 0, and precipitation(0) returns null.
    */
   private int prec;
   private String sal;
   /**
    * Starts at -1, and ice returns null for anything other than 0 or 1.
    */
   private int ice = -1;
   
   /**
    * The degree symbol comes from the app's string resources, so the application instance must
    * exist before this is called, even for a null value. An integer string is zero-padded to three
    * digits, so "5" gives "005°". A non-integer such as "12.5" is returned unchanged, and so is
    * null.
    */
   public String directionInDegrees(String value){
	  String symbol = RalteRoApplication.getInstance().getString(R.string.degree_symbol);
	     if(value != null) {
	      int directionAsInt;
	      try {
	            directionAsInt = Integer.parseInt(value);
	            return String.format("%03d", directionAsInt) + symbol;
	      }catch(NumberFormatException nfe) {
	         
	      }
	    }
	    return value;
   }
   
   public String getAp() {
      return ap;
   }
   public int getApt() {
      return apt;
   }
   public String getAt() {
      return at;
   }
   public String getAws() {
      return aws;
   }
   public String getCd2() {
      return cd2;
   }
   public String getCd3() {
      return cd3;
   }
   public String getCml2() {
      return cml2;
   }
   public String getCml3() {
      return cml3;
   }
   public String getCs2() {
      return cs2;
   }
   public String getCs3() {
      return cs3;
   }
   public String getDp() {
      return dp;
   }
   public String getHv() {
      return hv;
   }
   public boolean getHvMax() {
      return hvMax;
   }
   public int getIce() {
      return ice;
   }
   public String getMmsi() {
      return mmsi;
   }
   public String getName() {
      return name;
   }
   public Position getPos() {
      return pos;
   }
   public int getPrec() {
      return prec;
   }
   public String getRh() {
      return rh;
   }
   public String getSal() {
      return sal;
   }
   public String getScd() {
      return scd;
   }
   public String getScs() {
      return scs;
   }
   public String getSd() {
      return sd;
   }
   public String getSh() {
      return sh;
   }
   public String getSp() {
      return sp;
   }
   public int getSs() {
      return ss;
   }
   public String getSwh() {
      return swh;
   }
   public String getWad() {
      return wad;
   }
   public String getWap() {
      return wap;
   }
   public String getWgd() {
      return wgd;
   }
   public String getWid() {
      return wid;
   }
   public String getWig() {
      return wig;
   }
   public String getWl() {
      return wl;
   }
   public int getWlt() {
      return wlt;
   }
   public String getWt() {
      return wt;
   }
   /**
    * Appends "m" without parsing, so any non-null text is accepted as is; null stays null.
    */
   public String metersInt(String value){
      if(value != null) {
         return value + "m";
      }
      return value;
   }
   /**
    * Falls back to "-" so that a station without a name still shows something.
    */
   public String nameString(){
      if(name == null){
         return "-";
      }
      return name;
   }
   /**
    * Appends "M" to the text as given, without parsing; null stays null.
    */
   public String nauticalMilesInt(String value) {
      if(value != null) {
         return value + "M";
      }
      return value;
   }
   /**
    * Appends "hPa" to the text as given, without parsing; null stays null.
    */
   public String pressureInHPa(String value) {
     if(value != null) {
        return value + "hPa";
     }
     return value;
   }
   /**
    * Only values 0 through 12 inclusive get the " Bft" suffix, for example 5 gives "5 Bft". Values
    * outside that range, including the -1 default, return null.
    */
   public String seaState(int value) {
      if(value >= 0 && value <= 12) {
         return value + " Bft";
      }
      return null;
   }
   public void setAp(String ap) {
      this.ap = ap;
   }
   public void setApt(int apt) {
      this.apt = apt;
   }
   public void setAt(String at) {
      this.at = at;
   }
   public void setAws(String aws) {
      this.aws = aws;
   }
   public void setCd2(String cd2) {
      this.cd2 = cd2;
   }
   public void setCd3(String cd3) {
      this.cd3 = cd3;
   }
   public void setCml2(String cml2) {
      this.cml2 = cml2;
   }
   public void setCml3(String cml3) {
      this.cml3 = cml3;
   }
   public void setCs2(String cs2) {
      this.cs2 = cs2;
   }
   public void setCs3(String cs3) {
      this.cs3 = cs3;
   }
   public void setDp(String dp) {
      this.dp = dp;
   }
   public void setHv(String hv) {
      this.hv = hv;
   }
   public void setHvMax(boolean hvMax) {
      this.hvMax = hvMax;
   }
   public void setIce(int ice) {
      this.ice = ice;
   }
   public void setMmsi(String mmsi) {
      this.mmsi = mmsi;
   }
   public void setName(String name) {
      this.name = name;
   }
   public void setPos(Position pos) {
      this.pos = pos;
   }
   public void setPrec(int prec) {
      this.prec = prec;
   }
   public void setRh(String rh) {
      this.rh = rh;
   }
   public void setSal(String sal) {
      this.sal = sal;
   }
   public void setScd(String scd) {
      this.scd = scd;
   }
   public void setScs(String scs) {
      this.scs = scs;
   }
   public void setSd(String sd) {
      this.sd = sd;
   }
   public void setSh(String sh) {
      this.sh = sh;
   }
   public void setSp(String sp) {
      this.sp = sp;
   }
   public void setSs(int ss) {
      this.ss = ss;
   }
   public void setSwh(String swh) {
      this.swh = swh;
   }
   public void setWad(String wad) {
      this.wad = wad;
   }
   public void setWap(String wap) {
      this.wap = wap;
   }
   public void setWgd(String wgd) {
      this.wgd = wgd;
   }
   public void setWid(String wid) {
      this.wid = wid;
   }
   public void setWig(String wig) {
      this.wig = wig;
   }
   public void setWl(String wl) {
      this.wl = wl;
   }
   public void setWlt(int wlt) {
      this.wlt = wlt;
   }
   public void setWt(String wt) {
      this.wt = wt;
   }
   /**
    * "%.0f" rounds to a whole number, so "12.6" gives "13kn". Text that is not a number is
    * returned unchanged.
    */
   public String speedInKn(String value) {
      if(value != null) {
        try{
         double speed = Double.parseDouble(value);
         return String.format("%.0f", speed) + "kn";
      }
      catch (NumberFormatException nfe) {}
      }
      return value;
   }
   /**
    * Multiplies knots by 0.51444 and keeps one decimal, so "10" gives 5.1444 and prints "5.1m/s".
    * No Locale is passed, so the decimal separator follows the device's default locale.
    */
   public String speedInMSFromKn(String value) {
      if(value != null) {
      try{
         double speedInKn = Double.parseDouble(value);
         double speedInMS = 0.51444 * speedInKn;
         return String.format("%.1f", speedInMS) + "m/s";
      }
      catch (NumberFormatException nfe) {}
     }
      return value;
   }    
   /**
    * Like the speed helpers, this parses the value, formats it with one decimal in the default
    * locale and appends the degree symbol from the resources plus "C". "21.46" gives "21.5°C".
    * Text that is not a number comes back unchanged.
    */
   public String temperatureInCelcius(String value) {
     String unit = RalteRoApplication.getInstance().getString(R.string.degree_symbol) + "C";
     if(value != null) {
        try{
           double temperature = Double.parseDouble(value);
           return String.format("%.1f", temperature) + unit;
        }
        catch (NumberFormatException nfe) {}
     }
     return value;
   }
   /**
    * -1 means unset and gives null. 1 gives "Decreasing" and 2 gives "Increasing". Any other
    * value, for example 0 or 7, falls through to "Steady".
    */
   public String tendency(int value){
      if(value != -1){
         switch(value){
            case 1:
               return "Decreasing";
            case 2: 
               return  "Increasing";
         }
         return "Steady";
      }
      return null;
   }  
    
   @Override
   public int describeContents() {
      return 0;
   }
   /**
    * Writes the fields in the exact order that the Parcel constructor reads them. Strings can be
    * null, because writeString handles null. The boolean goes out as a byte, 1 or 0, and ints keep
    * their -1 sentinels.
    */
   @Override
   public void writeToParcel(Parcel dest, int flags) {
       dest.writeParcelable(pos, flags);
       dest.writeString( mmsi);
       dest.writeString( name);
       dest.writeString( aws);
       
       dest.writeString( wid);
       dest.writeString( wig);
       dest.writeString( wgd);
       dest.writeString( at);
       dest.writeString( rh);
       
       dest.writeString( dp);
       dest.writeString( ap);
       dest.writeInt( apt);
       dest.writeString( hv);
       dest.writeByte((byte) (hvMax ? 1 : 0));
       
       dest.writeString( wl);
       dest.writeInt( wlt);
       dest.writeString( wt);
       dest.writeString( scs);
       dest.writeString( scd);
       
       dest.writeString( cs2);
       dest.writeString( cd2);
       dest.writeString( cml2);
       dest.writeString( cs3);
       dest.writeString( cd3);
       dest.writeString( cml3);
       dest.writeString( swh);
       dest.writeString( wap);
       dest.writeString( wad);
       dest.writeString( sh);
       dest.writeString( sp);
       
       dest.writeString( sd);
       dest.writeInt( ss);
       dest.writeInt( prec);
       dest.writeString( sal);
       dest.writeInt( ice);
   }
   
   /**
    * Android finds this static field by its name when it unparcels a WeatherStation. It hands the
    * Parcel to the reading constructor.
    */
   public static final Parcelable.Creator<WeatherStation> CREATOR
   = new Parcelable.Creator<WeatherStation>() {
      @Override
      public WeatherStation createFromParcel(Parcel in) {
          return new WeatherStation(in);
      }
  
      @Override
      public WeatherStation[] newArray(int size) {
          return new WeatherStation[size];
      }
   };
   
   /**
    * Leaves every field at its declared default, so the -1 sentinels apply until a setter runs.
    */
   public WeatherStation() {
      
   }
   
   /**
    * Reads the fields in the same order that writeToParcel wrote them; a change in one method
    * needs the same change in the other. The Position class loader lets the nested parcelable be
    * instantiated.
    */
   public WeatherStation(Parcel in) {
       pos  = in.readParcelable(Position.class.getClassLoader());
       mmsi = in.readString();
       name = in.readString();
       aws = in.readString();
       
       wid = in.readString();
       wig = in.readString();
       wgd = in.readString();
       at = in.readString();
       rh = in.readString();
       dp = in.readString();
       
       ap = in.readString();
       apt = in.readInt();
       hv = in.readString();
       hvMax = in.readByte() != 0;
       wl = in.readString();
       
       wlt = in.readInt();
       wt = in.readString();
       scs = in.readString();
       scd = in.readString();
       cs2 = in.readString();
       
       cd2 = in.readString();
       cml2 = in.readString();
       cs3 = in.readString();
       cd3 = in.readString();
       cml3 = in.readString();
       
       swh = in.readString();
       wap = in.readString();
       wad = in.readString();
       sh = in.readString();
       sp = in.readString();
       
       sd = in.readString();
       ss = in.readInt();
       prec = in.readInt();
       sal = in.readString();
       ice = in.readInt();
   }
   
   /**
    * Maps codes 1 to 5 to labels, for example 3 gives "Freezing rain". Any other code, including
    * the unset 0, gives null.
    */
   public String precipitation(int type) {
      switch(type){
         case 1:
            return "Rain";
         case 2:
            return "Thunderstorm";
         case 3:
            return "Freezing rain";
         case 4:
            return "Mixed/ice";
         case 5:
            return "Snow";
      }
     return null;
   }
   /**
    * 0 gives "No" and 1 gives "Yes". Anything else, including the -1 default, gives null.
    */
   public String ice(int value){
      switch(value){
        case 0:
           return "No";
        case 1:
           return "Yes";
      }
      return null;
   }
}
