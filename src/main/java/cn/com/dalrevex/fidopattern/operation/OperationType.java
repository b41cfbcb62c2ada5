/*
 * Names the three operation types Reg, Auth and Dereg as enum constants.
 */
package cn.com.dalrevex.fidopattern.operation;

/**
 * 操作类型
 */

public enum OperationType {
	Reg, Auth, Dereg
}
