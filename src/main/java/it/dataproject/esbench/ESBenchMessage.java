package it.dataproject.esbench;

/**
 * Classe che gestisce il messaggio dell'applicazione
 * Utilizzata sia per la generazione dei comandi verso l'host, 
 * sia per il parsing delle risposte dall'host
 */
public class ESBenchMessage {
	private String source;
	private String destination;
	private String command;
	private String content1;
	private String content2;
	
	
	/**
	 * Getters and Setters
	 */
	
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public String getDestination() {
		return destination;
	}
	public void setDestination(String destination) {
		this.destination = destination;
	}
	public String getCommand() {
		return command;
	}
	public void setCommand(String command) {
		this.command = command;
	}
	public String getContent1() {
		return content1;
	}
	public void setContent1(String content1) {
		this.content1 = content1;
	}
	public String getContent2() {
		return content2;
	}
	public void setContent2(String content2) {
		this.content2 = content2;
	}
	
	/**
	 * Imposta la sorgente in base alla squadra configurata nelle preferenze
	 * TeamLeft o TeamRight
	 */
	public void setClientSource() {
	    PrefSingleton pref = PrefSingleton.getInstance();
	    String teamPosition = pref.getPreference("pref_config_team", "TL");
		// Any value other than "TL" selects the right team. An unset preference counts as "TL".
		if (teamPosition.equals("TL"))
			source = VariabiliDiProgetto.CS_LEFTTEAM;
		else 
			source = VariabiliDiProgetto.CS_RIGHTTEAM;
	}
	
	/**
	 * Converte la stringa ricevuta in un Objeto ESBenchMessage
	 * @param messaggio String - Il messaggio da convertire
	 * @return boolean - True se il messaggio è decodificabile, False altrimenti
	 */
	public boolean loadFromString(String messaggio) {
		// Limit -1 keeps the empty trailing fields, so "A\tB\tCMD\t\t\t" is accepted; the trailing
		// tab from saveToString adds one empty field.
		String[] valuesStrings =  messaggio.split("\t", -1);
		boolean corretto =false;
		// "0 SOURCE", "1 DESTINATION","2 COMMAND", "3 CONTENT1", "4 CONTENT2"
		command="";
		content1="";
		content2="";
		if (valuesStrings.length >3 ) corretto =true;
		if (valuesStrings.length >0 ) source = valuesStrings[0];
		if (valuesStrings.length >1 ) destination = valuesStrings[1];
		if (valuesStrings.length >2 ) command = valuesStrings[2];
		if (valuesStrings.length >3 ) content1 = valuesStrings[3];
		if (valuesStrings.length >4 ) content2 = valuesStrings[4];
		return corretto;
	}
	
	/**
	 * Genera una stringa tabulata da ESBenchMessage
	 * @return String - Messaggio convertito in stringa
	 */
	public String saveToString() {
		// Null fields are written as "null", and a tab inside a field shifts every later field
		// when parsed.
		return source + "\t" + destination + "\t" + command + "\t" + content1 + "\t" + content2 +"\t";
	}
	

}
