package studio.dalsanex.ui

import studio.dalsanex.data.Creation

internal class GalleryFilter {
    suspend operator fun invoke(all: List<Creation>, currentEmail: String, isPersonal: Boolean): List<Creation> {
        // Personal-key creations are listed on their own; the owner account also sees creations without an owner.
        return all.filter {
            // In account mode, a blank current email matches nothing, even creations with a blank
            // owner.
            if (isPersonal) it.ownerEmail == "personal-key" else
            currentEmail.isNotBlank() && (it.ownerEmail == currentEmail ||
            currentEmail == "studio-owner@mail.example" && it.ownerEmail.isBlank())
        }
    }
}
