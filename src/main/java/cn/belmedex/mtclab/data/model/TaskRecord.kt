/*
 * Holds one task entry parsed by Gson from JSON, with each property bound to a snake_case key
 * through @SerializedName, so renaming a property leaves the wire format unchanged.
 */
package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

/**
 * The student id is read from the key student, not student_id; only id has no default, and all
 * dates stay unparsed strings.
 */
data class TaskRecord(
    @SerializedName("id")
    val id: Int,
    @SerializedName("student")
    val studentId: Int? = null,
    @SerializedName("student_name")
    val studentName: String? = null,
    @SerializedName("group_name")
    val groupName: String? = null,
    @SerializedName("date")
    val date: String? = null,
    @SerializedName("task_description")
    val taskDescription: String = "",
    @SerializedName("is_completed") 
    val isCompleted: Boolean = false,
    @SerializedName("completed_at")
    val completedAt: String? = null,
    @SerializedName("created_at")
    val createdAt: String = "",
    @SerializedName("updated_at")
    val updatedAt: String = "",
    @SerializedName("can_edit")
    val canEdit: Boolean = false
)
