/*
 * Holds one weighing as ten text fields with accessors, with no parsing or checks of its own.
 */
package com.galnovan.boxassistant.healthy.scale.user.bean;

/**
 * One weighing of a local user (table testResult of tx_scale.db). Values are kept as the text
 * DataBaseDao reads them with, e.g. "65.5".
 */
public class UserResult {
	private String userNickName;
	/**
	 * Each setter stores whatever string it is given, including null or a non-number, and each
	 * field stays null until set. Callers must parse the text before doing arithmetic.
	 */
	private String bmi;
	private String boneContent;
	private String userWeight;
	private String muscleContent;
	private String fatContent;
	private String calorie;
	private String waterContent;
	private String visceralFatContent;
	private String measureTime;

	public String getUserNickName() {
		return userNickName;
	}

	public String getBmi() {
		return bmi;
	}

	public void setBmi(String bmi) {
		this.bmi = bmi;
	}

	public String getBoneContent() {
		return boneContent;
	}

	public void setBoneContent(String boneContent) {
		this.boneContent = boneContent;
	}

	public String getUserWeight() {
		return userWeight;
	}

	public void setUserWeight(String userWeight) {
		this.userWeight = userWeight;
	}

	public String getMuscleContent() {
		return muscleContent;
	}

	public void setMuscleContent(String muscleContent) {
		this.muscleContent = muscleContent;
	}

	public String getFatContent() {
		return fatContent;
	}

	public void setFatContent(String fatContent) {
		this.fatContent = fatContent;
	}

	public String getCalorie() {
		return calorie;
	}

	public void setCalorie(String calorie) {
		this.calorie = calorie;
	}

	public String getWaterContent() {
		return waterContent;
	}

	public void setWaterContent(String waterContent) {
		this.waterContent = waterContent;
	}

	public String getVisceralFatContent() {
		return visceralFatContent;
	}

	public void setVisceralFatContent(String visceralFatContent) {
		this.visceralFatContent = visceralFatContent;
	}

	public void setMeasureTime(String measureTime) {
		this.measureTime = measureTime;
	}
}
