/*
 * Holds a response whose @Expose fields (version, language, id, service result frames and a core
 * error) Gson reads and writes, and presents it through the DirectRequestResult interface. The
 * error-code methods use the core error first. When the core error is OK, they use the error of
 * the first service frame, which parseServiceError turns into a number. getData passes the whole
 * object to ByteReader.write, and several interface methods return fixed values such as null, 0,
 * "---" or an empty enumeration.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

import de.talnolor.main.DirectRequestResult;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class HCIResult implements DirectRequestResult {
	@Expose
	private HCIVersion ver;
	@Expose
	private String lang;
	@Expose
	private String id;
	@Expose
	private List<HCIServiceResultFrame> svcResL = new ArrayList<HCIServiceResultFrame>();

	@Expose
	private HCICoreError err = HCICoreError.OK;

	public HCIVersion getVer() {
		return this.ver;
	}

	public void setVer(HCIVersion ver) {
		this.ver = ver;
	}

	public String getLang() {
		return this.lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public HCICoreError getErr() {
		return this.err;
	}

	public void setErr(HCICoreError err) {
		this.err = err;
	}

	public List<HCIServiceResultFrame> getSvcResL() {
		return this.svcResL;
	}

	public void setSvcResL(List<HCIServiceResultFrame> svcResL) {
		this.svcResL = svcResL;
	}

	@Override
	public Hashtable getGeneralNamedValues() {
		return null;
	}

	@Override
	public String getDirectRequestSessionIdent() {
		return id;
	}

	@Override
	public int getDirectRequestSessionSeqNr() {
		return 0;
	}

	@Override
	public String getDirectRequestLoadBalance() {
		return "---";
	}

	@Override
	public int getDirectRequestErrorCode() {
		// Only the first frame counts: under OK, a non-zero service code gives 101 and a zero code
		// gives 30. An absent, empty or null-headed list breaks out of the switch to the final 30.
		switch (getErr()) {
		case OK:
			if (svcResL != null && !svcResL.isEmpty() && svcResL.get(0) != null) {
				int err = parseServiceError(svcResL.get(0).getErr());
				if (err != 0)
					return 101;
				else
					return 30;
			}
			break;
		case AUTH:
			return 110;
		case ERROR:
		case MEMORY:
		case NULLPTR:
			return 100;
		case PARSE:
			return 108;
		case VERSION:
			return 104;
		case WRITE:
			return 102;
		}
		return 30;
	}

	@Override
	public int getDirectRequestTalnolorError() {
		// Under OK this returns the parsed service code of the first frame, or 0 if there is none.
		// ERROR, NULLPTR and VERSION also fall through to 0, and default catches any other enum
		// value with 30.
		switch (getErr()) {
		case OK:
			if (svcResL != null && !svcResL.isEmpty() && svcResL.get(0) != null)
				return parseServiceError(svcResL.get(0).getErr());
			break;
		case AUTH:
			return 2;
		case MEMORY:
			return 1;
		case PARSE:
			return 108;
		case WRITE:
			return 18;
		case ERROR:
		case NULLPTR:
		case VERSION:
			break;
		default:
			return 30;
		}
		return 0;
	}

	/**
	 * A null error gives 0, and several service errors share one code (for example, nine of them
	 * give 9240). Values without their own case are parsed from their constant name.
	 */
	private int parseServiceError(HCIServiceError err) {
		if (err != null) {
			switch (err) {
			case OK:
				return 0;
			case ARRIVAL:
				return 9300;
			case CONTEXT:
				return 208;
			case DATE_TIME:
				return 9360;
			case DEPARTURE:
				return 9260;
			case FAIL:
			case LOCATION:
			case METHOD:
			case NETWORK:
			case NULLPTR:
			case P_BITFIELD:
			case PROBLEMS:
			case TARIFF:
			case UNDEF:
				return 9240;
			case PARAMETER:
				return 206;
			case MEMORY:
				return 205;
			default:
				// Fehler der Form "H..." tragen die Fehlernummer im Namen
				String errCode = svcResL.get(0).getErr().toString();
				if (errCode.startsWith("H")) {
					// A constant named like H_123 becomes "_123" after dropping the prefix, then
					// "123" once underscores are removed, giving 123.
					errCode = errCode.substring(1).replace("_", "");
					try {
						return Integer.parseInt(errCode);
					} catch (Exception e) {

					}
				}
				// Reached when the name has no H prefix or the rest is not an integer.
				return 999;
			}
		}
		return 0;
	}

	public String getHimMsgHeadText(int himMsgIndex) {
		return null;
	}

	public String getHimMsgLeadText(int himMsgIndex) {
		return null;
	}

	@Override
	public byte[] getData() {
		// The byte form is whatever ByteReader.write produces for this whole object.
		return de.talnolor.main.ByteReader.write(this);
	}

	public boolean hasFoundHimMessages() {
		return false;
	}

	public Enumeration getPrimaryHimMessages() {
		return new Hashtable().elements();
	}
}
