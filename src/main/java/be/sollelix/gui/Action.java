package be.sollelix.gui;

import java.util.ArrayList;

/*
 * Contains all information about an action. The entries contains all requests that are connected to this action.
 */
public class Action {
	private String name;
	private ArrayList<String> entries;
	
	public Action(String name, ArrayList<String> entries) {
		this.name = name;
		this.entries = entries;
	}
	
	public String getName() {
		return name;
	}
	
	public ArrayList<String> getEntries() {
		return entries;
	}
	
	@Override
	public String toString(){
		return this.name + " (" + (entries == null ? 0 : entries.size()) + ")";
	}
}
