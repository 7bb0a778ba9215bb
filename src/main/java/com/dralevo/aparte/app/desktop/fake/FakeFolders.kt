/*
 * Holds seven fixed folder keys and the folder list built from them, where a sub-folder names its
 * parent by that parent's key. Sprints sits under product and applications under career; these two
 * have no color, while each top-level folder has one.
 */
package com.dralevo.aparte.app.desktop.fake

/** The seven folders, including two sub-folders. */
object FakeFolders {
    const val PRODUCT = "product"
    const val SPRINTS = "sprints"
    const val CAREER = "career"
    const val RESEARCH = "research"
    const val SALES = "sales"
    const val APPLICATIONS = "applications"
    const val HOME = "home"

    /**
     * Parents are named through the same constants used as keys, so changing a key's value keeps
     * its sub-folders linked.
     */
    val all = listOf(
        FakeFolder(PRODUCT, Bi("Pomar · Produto", "Pomar · Product"), color = 0),
        FakeFolder(SPRINTS, Bi("Sprints", "Sprints"), parent = PRODUCT),
        FakeFolder(CAREER, Bi("Carreira", "Career"), color = 3),
        FakeFolder(RESEARCH, Bi("Pesquisa com clientes", "Customer research"), color = 5),
        FakeFolder(SALES, Bi("Comercial", "Sales"), color = 2),
        FakeFolder(APPLICATIONS, Bi("Candidaturas", "Job applications"), parent = CAREER),
        FakeFolder(HOME, Bi("Casa", "Home"), color = 1),
    )
}
