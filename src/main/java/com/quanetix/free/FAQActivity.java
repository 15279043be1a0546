/*
 * Lists question and answer pairs from the FAQ node of the database in a RecyclerView. Two
 * listeners watch the same query. A FirebaseRecyclerAdapter fills the rows while it is started
 * between onStart and onStop. A separate value listener, attached in onCreate, only shows or hides
 * the status message and spinner. Each row is inflated from faq_custom_layout into a QAViewHolder.
 */
package com.quanetix.free;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

public class FAQActivity extends AppCompatActivity {

    /**
     * Created in onCreate, so onStart can rely on it being non-null.
     */
    private FirebaseRecyclerAdapter<FAQModel,QAViewHolder> firebaseRecyclerAdapter;
    private ProgressBar progressBar;
    private Query query;
    private ValueEventListener statusListener;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        final TextView netConnMsg = findViewById(R.id.faq_net_conn_msg_id);
        progressBar = findViewById(R.id.faq_progressbar_id);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(FAQActivity.this);

        // One query object feeds both the adapter options and the status listener, and it is kept
        // so that onDestroy can detach the listener from the same reference.
        query = FirebaseDatabase.getInstance().getReference().child("FAQ");

        RecyclerView mRecView = findViewById(R.id.faq_rec_view_id);
        // The list's own size may change as rows arrive, so a fixed size is not assumed.
        mRecView.setHasFixedSize(false);
        mRecView.setLayoutManager(linearLayoutManager);
        mRecView.addItemDecoration(new DividerItemDecoration(mRecView.getContext(), DividerItemDecoration.VERTICAL));


        // The adapter maps each child of the FAQ node to a FAQModel through this class.
        final FirebaseRecyclerOptions<FAQModel> firebaseRecyclerOptions = new FirebaseRecyclerOptions.Builder<FAQModel>().setQuery(query,FAQModel.class).build();

        // This listener only toggles the status views, until onDestroy removes it. When the FAQ
        // node is missing or empty, the message and the spinner stay visible.
        statusListener = query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists()){
                    netConnMsg.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                }
                else {
                    netConnMsg.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A cancelled read, for example one denied by database rules, hides the spinner
                // and shows the database's own error text.
                progressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(FAQActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        firebaseRecyclerAdapter = new FirebaseRecyclerAdapter<FAQModel, QAViewHolder>(firebaseRecyclerOptions) {
            // Called for each row as data arrives; holders are recycled, so both texts are set on
            // every bind.
            @Override
            protected void onBindViewHolder( QAViewHolder holder, int position, FAQModel model) {
                holder.setAnswer(model.getAnswer());
                holder.setQuestion(model.getQuestion());
            }

            @NonNull
            @Override
            public QAViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.faq_custom_layout,parent,false);
                return new QAViewHolder(view);
            }
        };

        mRecView.setAdapter(firebaseRecyclerAdapter);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The adapter attaches its database listener only while the activity is visible and
        // detaches it in onStop, so rows stop updating in the background.
        firebaseRecyclerAdapter.startListening();
    }

    @Override
    protected void onStop() {
        super.onStop();
        firebaseRecyclerAdapter.stopListening();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The status listener outlives onStop and is removed only here, using the handle returned
        // by addValueEventListener.
        query.removeEventListener(statusListener);
    }

    /**
     * Holds the question and answer views of one row, found once at construction so that binding
     * only sets text.
     */
    public static class QAViewHolder extends RecyclerView.ViewHolder{

        final View itemView;
        final TextView questionView;
        final TextView answerView;

        QAViewHolder(final View itemView) {
            super(itemView);
            this.itemView = itemView;
            questionView = this.itemView.findViewById(R.id.faq_question_view_id);
            answerView = this.itemView.findViewById(R.id.faq_ans_view_id);
        }

        void setAnswer(String answer){
            answerView.setText(answer);
        }

        void setQuestion(String ques){
            questionView.setText(ques);
        }
    }
}
