/*
 * Describes one walking route: start, end and via nodes, a distance summary, a language code, a
 * text context and an ordered list of CNMKStepWalkInfo steps. stepCount and the step list are set
 * separately, so nothing keeps them in agreement.
 */
package vallavia.cenmapsdk.android.search;

import vallavia.cenmapsdk.android.search.driver.CNMKDistsum;
import vallavia.cenmapsdk.android.search.driver.CNMKPlanNode;

import java.util.ArrayList;

public class CNMKStepWalk {
	private String context;
	private CNMKDistsum distsum;
	private CNMKPlanNode endNode;
	private int langCode;
	private CNMKPlanNode startNode;
	private int stepCount;
	/**
	 * Both lists start empty, so their getters return non-null lists unless a setter replaced them
	 * with null.
	 */
	private ArrayList viaNodeList = new ArrayList();
	private ArrayList stepList = new ArrayList();

	public String getContext() {
		return context;
	}

	public CNMKDistsum getDistsum() {
		return distsum;
	}

	public CNMKPlanNode getEndNode() {
		return endNode;
	}

	/**
	 * Throws IndexOutOfBoundsException when index is out of range. stepCount is set separately
	 * and is not checked against stepList's size.
	 */
	public CNMKStepWalkInfo getIndexRouteStep(int index) {
		return (CNMKStepWalkInfo)stepList.get(index);
	}

	public int getLangCode() {
		return langCode;
	}


	public CNMKPlanNode getStartNode() {
		return startNode;
	}

	public int getStepCount() {
		return stepCount;
	}

	public ArrayList getStepList() {
		return stepList;
	}

	public ArrayList getViaNodeList() {
		return viaNodeList;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public void setDistsum(CNMKDistsum distsum) {
		this.distsum = distsum;
	}

	public void setEndNode(CNMKPlanNode endNode) {
		this.endNode = endNode;
	}

	public void setLangCode(int langCode) {
		this.langCode = langCode;
	}


	public void setStartNode(CNMKPlanNode startNode) {
		this.startNode = startNode;
	}

	public void setStepCount(int stepCount) {
		this.stepCount = stepCount;
	}

	/**
	 * This overload appends one node, while the ArrayList overload below replaces the whole list;
	 * nodes appended before a replace are dropped.
	 */
	public void setViaNodeList(CNMKPlanNode viaNode) {
		this.viaNodeList.add(viaNode);
	}
	public void setViaNodeList(ArrayList viaNodeList) {
		this.viaNodeList = viaNodeList;
	}

	/**
	 * Replaces the list that getIndexRouteStep and getStepList read.
	 */
	public void setmStepList(ArrayList steps) {
		this.stepList = steps;
	}

}
