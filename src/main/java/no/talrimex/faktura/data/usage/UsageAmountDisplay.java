/*
 * Carries one usage amount for display, with a formatter for each value; assigned and available
 * may be null, consumed may not.
 */
package no.talrimex.faktura.data.usage;

import java.text.DecimalFormat;

public class UsageAmountDisplay {
	public String unit;

	public Double assigned;
	public Double available;
	public double consumed;
	
	public DecimalFormat assignedFormatter;
	public DecimalFormat availableFormatter;
	public DecimalFormat consumedFormatter;
}
