/*
 * Describes one route in the newer result format: start, end and via nodes, a step list, a
 * distance summary, a context string and a language code. The two setViaNodeList overloads either
 * append one via node or replace the whole list. Steps are only replaced as a whole through
 * setmStepList.
 */
package vallavia.cenmapsdk.android.search.driver;

import java.util.ArrayList;

public class CNMKNewRoute {
	
	private CNMKPlanNode startNode;
	
	private CNMKPlanNode endNode;

	private ArrayList viaNodeList;
	
	private ArrayList stepList;
	/**
	 * Not created in the constructor, so getDistsum returns null until setDistsum is called.
	 */
	private CNMKDistsum distsum;

	
	private String context;
	
	private int langCode;
	
	public CNMKNewRoute(){
		
		viaNodeList = new ArrayList();
		stepList = new ArrayList();
		
	}
	
	public String getContext(){
		
		return context;
	}
	
	public CNMKDistsum getDistsum(){
		
		return distsum;
	}

	public CNMKPlanNode getEndNode(){
		
		return endNode;
	}
	
	public int getLangCode(){
		
		return langCode;
	}
	
	public CNMKPlanNode getStartNode(){
		
		return startNode;
	}
	
	public ArrayList getViaNodeList(){
		
		return viaNodeList;
	}
	
	public ArrayList getmStepList(){
		
		return stepList;
	}
	
	public void setContext( String con ){
		
		this.context = con;
	}
	
	public void setDistsum( CNMKDistsum ds ){
		
		this.distsum = ds;
	}

	public void setEndNode( CNMKPlanNode end ){
		
		this.endNode = end;
	}
	
	public void setLangCode( int langCode ){
		
		this.langCode = langCode;
	}
	
	public void setStartNode( CNMKPlanNode start ){
		
		this.startNode = start;
	}
	
	/**
	 * Appends one node; the ArrayList overload replaces the list instead.
	 */
	public void setViaNodeList( CNMKPlanNode node ){
		
		this.viaNodeList.add( node );
	}
	
	public void setViaNodeList( ArrayList nodes ){
		
		this.viaNodeList = nodes;
	}
	
	public void setmStepList(ArrayList steps ){
		
		this.stepList = steps;
	}
}
