/*
 * Pairs a short code with an optional payload object, which stays null when left out.
 */
package pl.minoto.en.playstore.petshop;

public final class Command
{
	public Command(short code)
	{
		this.code = code;
	}
	
	public Command(short code, Object payload)
	{
		this.code = code;
		this.payload = payload;
	}

	short code;
	Object payload;
}
