/*
 * Represents a single touch sample that is written to and read from JSON on top of the shared
 * Event fields. fillJsonObject lets Event write its fields first, then adds position, pressure,
 * tool and contact radii. fromJsonObject has Event.fillFromJson fill the base fields before it
 * reads the touch keys one by one. Tool codes are this class's own constants, and getTool, also
 * reached through setTool, translates Android MotionEvent tool types into them. Parsing returns
 * null instead of throwing, both for a null input and for any failure partway through.
 */
package com.jalvibex.library.serverapi.data.event;

import android.view.MotionEvent;

import com.jalvibex.library.util.Logger;

import java.io.Serializable;

import org.json.JSONObject;

public class TouchEvent extends Event implements Serializable
{
    private static final String sLogTag = TouchEvent.class.getSimpleName();

    public String id;
	
	public String type;
	
	public int x;
	
	public int y;

	public float force;

	/**
	 * Touching tool used.
	 */
	public int tool;

	public float majorRadius;

	public float minorRadius;

	/**
	 * Values of {@link TouchEvent#tool} property.
	 */
	public static final int TOOL_TOUCH = 1;
    public static final int TOOL_MOUSE = 2;
    public static final int TOOL_PEN = 3;
    public static final int TOOL_REMOTE = 4;
	public static final int TOOL_OTHER = 5;
    public static final int TOOL_ERASER = 6;
	
	public TouchEvent() {}

    public TouchEvent(long time)
    {
        super(time);
    }

	/**
	 * Stores the translated code rather than the raw Android value, so a finger tool type becomes
	 * TOOL_TOUCH (1).
	 */
	public void setTool(int androidTouchEventTool)
    {
        tool = getTool(androidTouchEventTool);
    }

    @Override
    public void fillJsonObject(JSONObject obj)
	{
        super.fillJsonObject(obj);

        // putOpt leaves out id and type when they are null, while the numeric fields are always
        // written. A NaN or infinite force or radius makes put throw, and the catch then leaves
        // the object holding only the keys written before it.
        try {
            obj.putOpt("id", id);
            obj.putOpt("type", type);
            obj.put("x", x);
            obj.put("y", y);
            obj.put("force", force);
            obj.put("tool", tool);
            obj.put("majorRadius", majorRadius);
            obj.put("minorRadius", minorRadius);
        } catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to convert to json.", ex);
        }
	}

	public static TouchEvent fromJsonObject(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        try {
            TouchEvent result = new TouchEvent();

            // Base fields are filled first, and any key missing below keeps its default of 0 or
            // null.
            Event.fillFromJson(obj, result);

            if (obj.has("id")) {
                result.id = obj.getString("id");
            }

            if (obj.has("type")) {
                result.type = obj.getString("type");
            }

            if (obj.has("x")) {
                result.x = obj.getInt("x");
            }

            if (obj.has("y")) {
                result.y = obj.getInt("y");
            }

            if (obj.has("force")) {
                // JSON numbers are read as double and narrowed to float, so any precision beyond
                // float is lost.
                result.force = (float)obj.getDouble("force");
            }

            if (obj.has("tool")) {
                result.tool = obj.getInt("tool");
            }

            if (obj.has("majorRadius")) {
                result.majorRadius = (float)obj.getDouble("majorRadius");
            }

            if (obj.has("minorRadius")) {
                result.minorRadius = (float)obj.getDouble("minorRadius");
            }

            return result;
        }
        catch (Exception ex) {
            // A wrong-typed value for any key aborts the whole parse, and the method returns null
            // rather than a partly filled event.
            Logger.logError(sLogTag, "Failed to parse json for: " + obj.toString(), ex);
        }

        return null;
	}
	
	/**
	 * toString yields the lower-case string form, so Move prints as "move".
	 */
	public static enum Type {
		Begin("begin"),
		End("end"),
		Move("move");
		
		private String mStringValue;
		
		Type(String stringValue)
		{
			mStringValue = stringValue;
		}
		
		@Override
		public String toString()
		{
			return mStringValue;
		}
	}

    /**
     * A tool type with no case, such as MotionEvent.TOOL_TYPE_UNKNOWN, falls to TOOL_OTHER, and
     * TOOL_REMOTE is never produced here. For example, TOOL_TYPE_STYLUS maps to TOOL_PEN (3).
     */
    public static int getTool(int androidTouchEvtTool)
    {
        int result;

        switch (androidTouchEvtTool)
        {
            case MotionEvent.TOOL_TYPE_FINGER:
                result = TouchEvent.TOOL_TOUCH;
                break;

            case MotionEvent.TOOL_TYPE_MOUSE:
                result = TouchEvent.TOOL_MOUSE;
                break;

            case MotionEvent.TOOL_TYPE_STYLUS:
                result = TouchEvent.TOOL_PEN;
                break;

            case MotionEvent.TOOL_TYPE_ERASER:
                result = TouchEvent.TOOL_ERASER;
                break;

            default:
                result = TouchEvent.TOOL_OTHER;
                break;
        }

        return result;
    }


}
