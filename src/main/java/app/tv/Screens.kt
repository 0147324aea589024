package app.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.unitvpro.mobile.R

/** A grid of items; a tap opens the details. */
open class ItemListActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        findViewById<RecyclerView>(R.id.rv_items).layoutManager = GridLayoutManager(this, 3)
    }

    fun show(items: List<Item>) {
        findViewById<RecyclerView>(R.id.rv_items).adapter = ItemAdapter(items, { VodDetailsActivity.startActivity(this, it) }, 1)
    }
}

class SearchActivity : ItemListActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val input = findViewById<EditText>(R.id.et_search)
        input.visibility = View.VISIBLE
        input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                val query = s.toString().trim()
                show(if (query.isEmpty()) emptyList() else (AppState.movies + AppState.series).filter { it.title.contains(query, true) })
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }
}

class HistoryActivity : ItemListActivity() {
    override fun onResume() {
        super.onResume()
        show(HistoryStore.load(this))
    }
}

class CategoryActivity : ItemListActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val name = intent.getStringExtra("CATEGORY_NAME")
        title = name
        show(if (name == "Todos os Filmes") AppState.movies else (AppState.movies + AppState.series).filter { it.category == name })
    }
}

class VodDetailsActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details)
        val item = intent.getSerializableExtra("MOVIE_DATA") as Item
        findViewById<TextView>(R.id.tv_title).text = item.title
        Glide.with(this).load(item.image).placeholder(R.drawable.uni_logo).into(findViewById<ImageView>(R.id.iv_poster))
        findViewById<View>(R.id.btn_play).setOnClickListener {
            HistoryStore.add(this, item)
            startActivity(Intent(this, PlayerActivity::class.java).putExtra("URL", item.url).putExtra("TITLE", item.title))
        }
    }

    companion object {
        fun startActivity(context: Context, item: Item) =
            context.startActivity(Intent(context, VodDetailsActivity::class.java).putExtra("MOVIE_DATA", item))
    }
}

class PlayerActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("TITLE")
        val video = VideoView(this)
        setContentView(video)
        video.setVideoPath(intent.getStringExtra("URL"))
        video.start()
    }
}
