package com.galnovan.boxassistant.healthy.scale.ble;

/**
 * One scale reading: weight in kg, the body values the scale sends with the fat frame, the
 * family role it belongs to (genId) and its time "yyyy-MM-dd HH:mm:ss". badgeContent is the
 * unread mark the Healthy tab shows for a result shared by a family member.
 */
public class ScaleResult {
	private float weight;
	private float height;
	private float bmi;
	private float water;
	private float bone;
	private float muscle;
	private float visceralFat;
	private float fat;
	private float calorie;
	private float bodyAge;
	private String scaleTime;
	private int genId;
	public String badgeContent;

	public float getWeight() {
		return weight;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public float getBmi() {
		return bmi;
	}

	public void setBmi(float bmi) {
		this.bmi = bmi;
	}

	public float getWater() {
		return water;
	}

	public void setWater(float water) {
		this.water = water;
	}

	public float getBone() {
		return bone;
	}

	public void setBone(float bone) {
		this.bone = bone;
	}

	public float getMuscle() {
		return muscle;
	}

	public void setMuscle(float muscle) {
		this.muscle = muscle;
	}

	public float getVisceralFat() {
		return visceralFat;
	}

	public void setVisceralFat(float visceralFat) {
		this.visceralFat = visceralFat;
	}

	public float getFat() {
		return fat;
	}

	public void setFat(float fat) {
		this.fat = fat;
	}

	public float getCalorie() {
		return calorie;
	}

	public void setCalorie(float calorie) {
		this.calorie = calorie;
	}

	public float getBodyAge() {
		return bodyAge;
	}

	public void setBodyAge(float bodyAge) {
		this.bodyAge = bodyAge;
	}

	public String getScaleTime() {
		return scaleTime;
	}

	public void setScaleTime(String scaleTime) {
		this.scaleTime = scaleTime;
	}

	public int getGenId() {
		return genId;
	}

	public void setGenId(int genId) {
		this.genId = genId;
	}

	/** A detached copy, so later frames written into the device's reading do not change it. */
	public ScaleResult copy() {
		ScaleResult r = new ScaleResult();
		r.weight = weight;
		r.height = height;
		r.bmi = bmi;
		r.water = water;
		r.bone = bone;
		r.muscle = muscle;
		r.visceralFat = visceralFat;
		r.fat = fat;
		r.calorie = calorie;
		r.bodyAge = bodyAge;
		r.scaleTime = scaleTime;
		r.genId = genId;
		r.badgeContent = badgeContent;
		return r;
	}

	@Override
	public String toString() {
		return "ScaleResult[time=" + scaleTime + " genId=" + genId + " weight=" + weight
				+ " height=" + height + " bmi=" + bmi + " fat=" + fat + " water=" + water
				+ " bone=" + bone + " muscle=" + muscle + " visceralFat=" + visceralFat
				+ " calorie=" + calorie + " bodyAge=" + bodyAge + "]";
	}
}
